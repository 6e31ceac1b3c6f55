package sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.galla.app.R;

/**
 * Runs the background upload of products and sales (com.fenbetia.sync.SyncAdapter) through the
 * system's sync framework, on the app's own account (res/xml/syncadapter.xml names its type and
 * authority).
 */
public class SyncManager {

    private static Account account(Context context) {
        return new Account("POS", context.getString(R.string.sync_account_type));
    }

    /** Adds the account if it is missing, lets it sync on its own, and asks for a sync now. */
    public static void start(Context context) {
        String authority = context.getString(R.string.sync_authority);
        if (AccountManager.get(context).addAccountExplicitly(account(context), null, null)) {
            ContentResolver.setIsSyncable(account(context), authority, 1);
            ContentResolver.setSyncAutomatically(account(context), authority, true);
        }
        triggerSync(context);
    }

    /** Asks for a sync now. */
    public static void triggerSync(Context context) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account(context), context.getString(R.string.sync_authority), extras);
    }
}
