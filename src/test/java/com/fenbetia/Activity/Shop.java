package com.fenbetia.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.galla.app.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.database.PosDbHelper;
import app.util.PrefsStore;
import server.StoreServer;

/**
 * The app as a test finds it: the store stand-in up, and the device's state (database, settings
 * caches) new for the test's application.
 */
public final class Shop {

    public final Context context = RuntimeEnvironment.getApplication();
    public final StoreServer server;

    public Shop() throws Exception {
        for (String name : new String[]{"userData", "storeInfoJson", "suppliersJson", "billingStarted"}) {
            Field field = PrefsStore.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field db = PosDbHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        server = StoreServer.start(0);
    }

    /** The state a login through ActivityLogin leaves: the store's url and the user. */
    public Shop signedIn() throws Exception {
        PrefsStore.setStoreInfo(context, new JSONObject().put("store_code", "CM1001").put("data", new JSONObject().put("url", server.url())));
        JSONObject user = new JSONObject().put("username", "owner").put("pwd", "owner123").put("storecode", "CM1001");
        final JSONObject[] answer = new JSONObject[1];
        new app.network.ApiRequest(context, "api/user/login", "POST", user, new app.network.JsonCallback() {
            @Override
            public void onResponse(JSONObject result) {
                answer[0] = result;
            }
        });
        idleUntil(() -> answer[0] != null);
        PrefsStore.setUser(context, answer[0].put("username", "owner").put("pwd", "owner123").put("store_code", "CM1001")
                .put("language", "en").put("isLoggedIn", true));
        return this;
    }

    /** The state a passed licence check leaves for today: the saved date and the verified flag. */
    public Shop licensed() throws Exception {
        JSONObject user = PrefsStore.getUser(context);
        user.put("savedDate", new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH).format(new Date()));
        user.put("userVerified", true);
        PrefsStore.setUser(context, user);
        return this;
    }

    /** Runs the main looper, and lets the stand-in answer, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The main screen behind a passed licence check, once its start has settled. */
    public static ActivityContent openMain() {
        ActivityContent main = Robolectric.buildActivity(ActivityContent.class).setup().get();
        settle();
        return main;
    }

    /** Runs the main looper through one second of its clock. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The text of the toast shown last (the app's styled toast), or null. */
    public static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Lets the answers still on their way reach the app, then stops the stand-in. */
    public void close() throws Exception {
        for (int answered = -1; answered != server.answered.size(); ) {
            answered = server.answered.size();
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        server.stop();
    }
}
