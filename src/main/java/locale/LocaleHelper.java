package locale;

import android.content.Context;
import android.content.res.Configuration;

import org.json.JSONObject;

import java.util.Locale;

import app.util.PrefsStore;

/**
 * Shows the app in the language the user chose ("en", "hi" ...), which PrefsStore keeps under the
 * user's "language".
 */
public class LocaleHelper {

    /** Switches the context's resources, and the default locale, to the language. */
    public static void setLocale(Context context, String language) {
        if (language == null || language.isEmpty()) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /** A context in the stored language, for an activity's attachBaseContext. */
    public static Context wrapContext(Context context) {
        JSONObject user = PrefsStore.getUser(context);
        String language = user == null ? "" : user.optString("language");
        if (language.isEmpty()) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config);
    }
}
