/*
 * Writes user, store, printer and two flag values through PrefsStore, then reads each back, the
 * flags through AppUtils, so both classes read the same stored data. Billing is not started when
 * nothing has set it, and clearUser makes getUser return null.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userStorePrinterAndFlagsAreKept() throws Exception {
        PrefsStore.setUser(context, new JSONObject("{\"language\":\"hi\",\"data\":{\"apikey\":\"k1\"}}"));
        PrefsStore.setStoreInfo(context, new JSONObject("{\"data\":{\"url\":\"http://127.0.0.1:8080/\"}}"));
        PrefsStore.setPrinter(context, new JSONObject("{\"brand\":\"usb\"}"));
        PrefsStore.setPrintType(context, "Double Print");
        PrefsStore.setSpeakOutValue(context, "soundOn");

        assertEquals("hi", PrefsStore.getUser(context).getString("language"));
        assertEquals("http://127.0.0.1:8080/", PrefsStore.getStoreInfo(context).getJSONObject("data").getString("url"));
        assertEquals("usb", PrefsStore.getPrinter(context).getString("brand"));
        assertEquals("Double Print", AppUtils.getPrintType(context));
        assertEquals("soundOn", AppUtils.getSpeakOutValue(context));
        assertFalse(PrefsStore.isBillingStarted(context));

        PrefsStore.clearUser(context);
        assertNull(PrefsStore.getUser(context));
    }
}
