package beldelio;

import android.content.Context;

/**
 * Finds a resource of the app by type and name, such as ("layout", "activity_capture").
 */
public class ResourceHelper {
    public static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
