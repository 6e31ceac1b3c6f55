/*
 * Streams an asset into directory/fileName, creating the directory first and overwriting any file
 * of that name. A missing asset or a write failure reaches the caller as IOException.
 */
package beldelio;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file shipped in the app's assets to the device's storage.
 */
public class AssetUtils {
    public static void copyAsset(Context context, String assetName, String directory, String fileName) throws IOException {
        // The result of mkdirs is not checked; if the directory cannot be made, opening the output
        // stream throws instead.
        new File(directory).mkdirs();
        // try-with-resources closes both streams even when the copy fails partway.
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(new File(directory, fileName))) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
