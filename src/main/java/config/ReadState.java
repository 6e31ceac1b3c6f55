package config;

import android.os.Environment;

/**
 * Where the device layer keeps its files: images to print, fonts and key files.
 */
public class ReadState {
    public static final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/examplepos/";
    public static final String dataPath = rootPath + "data/";
    public static final String fontPath = dataPath + "fonts/";
}
