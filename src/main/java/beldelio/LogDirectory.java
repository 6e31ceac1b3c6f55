/*
 * Builds the path examplepos/log under external storage and creates the directories if they are
 * missing. When the storage state is not "mounted" it returns null, so callers must handle a null
 * File.
 */
package beldelio;

import android.os.Environment;

import java.io.File;

public class LogDirectory {
    public static final File getLogDir() {
        File logFile = null;
        if (isSdCardMounted()) {
            String separator = File.separator;
            StringBuilder sb = new StringBuilder();
            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath() + separator).append("examplepos").append(separator).append("log");
            logFile = new File(sb.toString());
            if (!logFile.exists()) {
                logFile.mkdirs();
            }
        }
        return logFile;
    }

    /**
     * Compares the reported external storage state with the literal "mounted" string.
     */
    private static final boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }
}
