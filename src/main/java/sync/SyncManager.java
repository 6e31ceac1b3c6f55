package sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

/**
 * Runs the background upload of products and sales (com.fenbetia.sync.SyncAdapter) through the
 * system's sync framework, on the app's own account.
 */
public class SyncManager {

    public static final String ACCOUNT_TYPE = "com.galla.app.account";
    public static final String AUTHORITY = "com.galla.app.provider";
    private static final Account ACCOUNT = new Account("POS", ACCOUNT_TYPE);

    /** Adds the account if it is missing, lets it sync on its own, and asks for a sync now. */
    public static void start(Context context) {
        if (AccountManager.get(context).addAccountExplicitly(ACCOUNT, null, null)) {
            ContentResolver.setIsSyncable(ACCOUNT, AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(ACCOUNT, AUTHORITY, true);
        }
        triggerSync(context);
    }

    /** Asks for a sync now. */
    public static void triggerSync(Context context) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(ACCOUNT, AUTHORITY, extras);
    }
}
