/*
 * Resolves ColorStateList and Drawable resources with a fallback for older platforms. From API 23,
 * color lookups go straight to the Context. Below that, an inflated ColorStateList is cached per
 * Context and resource id, together with the Configuration it was built under, and the entry is
 * discarded when the configuration changes. The cache is a WeakHashMap keyed by Context and
 * guarded by one lock, and a per-thread TypedValue avoids allocating on each lookup.
 */
package resources.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

public final class ColorResources {
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
    /**
     * Weak keys let a Context be garbage-collected without explicit removal from the cache.
     */
    private static final WeakHashMap<Context, SparseArray<ColorCacheEntry>> contextColorCache = new WeakHashMap<>(0);
    private static final Object cacheLock = new Object();

    static private class ColorCacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        ColorCacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }

    private static void cacheColorStateList(Context context, int resId, ColorStateList colorStateList) {
        synchronized (cacheLock) {
            SparseArray<ColorCacheEntry> resArray = contextColorCache.get(context);
            if (resArray == null) {
                resArray = new SparseArray<>();
                contextColorCache.put(context, resArray);
            }
            // append adds or replaces the entry for resId; the context's current configuration is
            // stored with it to judge staleness later.
            resArray.append(resId, new ColorCacheEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (cacheLock) {
            SparseArray<ColorCacheEntry> entries = contextColorCache.get(context);
            if (entries == null || entries.size() <= 0) {
                return null;
            }
            ColorCacheEntry entry = entries.get(resId);
            if (entry != null) {
                // A change in the context's configuration, such as orientation, makes the entry
                // stale; it is removed so the next lookup inflates again.
                if (entry.configuration.equals(context.getResources().getConfiguration())) {
                    return entry.colorStateList;
                }
                entries.remove(resId);
                return null;
            }
            return null;
        }
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }
        // Below API 23, the cache is tried first, then inflation from XML, and ContextCompat is
        // used only if both give null.
        ColorStateList cachedStateList = getCachedColorStateList(context, resId);
        if (cachedStateList != null) {
            return cachedStateList;
        }
        ColorStateList xmlStateList = inflateColorStateList(context, resId);
        if (xmlStateList != null) {
            cacheColorStateList(context, resId, xmlStateList);
            return xmlStateList;
        }
        // This is reached when the resource is a plain color value or XML inflation failed.
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    /**
     * One TypedValue is reused per thread, so a caller must not keep the returned object across
     * another lookup on the same thread.
     */
    private static TypedValue getTypedValue() {
        TypedValue typedValue = typedValueCache.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            typedValueCache.set(typedValue);
        }
        return typedValue;
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // Plain color values are not XML selector files, so returning null leaves them to
        // ContextCompat.
        if (isColorResource(context, resId)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser parser = resources.getXml(resId);
        try {
            return ColorStateListInflaterCompat.createFromXml(resources, parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static boolean isColorResource(Context context, int resId) {
        Resources resources = context.getResources();
        TypedValue value = getTypedValue();
        // resolveRefs is true, so references are followed to the final value, and an alias to a
        // color still counts as a plain color.
        resources.getValue(resId, value, true);
        // 28..31 is the range of plain color integer value types
        return value.type >= 28 && value.type <= 31;
    }
}
