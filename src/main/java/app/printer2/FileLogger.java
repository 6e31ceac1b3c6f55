/*
 * Writes a byte array to a file on external storage, either appending or overwriting, and reports
 * nothing to the caller. It quietly returns when storage is not mounted or the directory cannot be
 * created. I/O errors are printed and swallowed, and whichever stream was opened is closed in
 * finally.
 */
package app.printer2;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileLogger {

    public static void writeLog(byte[] bytes, String path, String name, boolean appendMode, boolean line) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        String filePath;
        // An empty path means the storage root; path "logs" gives "<storage>/logs/", and the
        // directory is created if it is absent.
        if (TextUtils.isEmpty(path)) {
            filePath = Environment.getExternalStorageDirectory() + File.separator;
        } else {
            filePath = Environment.getExternalStorageDirectory() + File.separator + path + File.separator;
        }
        File fileDir = new File(filePath);
        if (!fileDir.exists() && !fileDir.mkdirs()) {
            //创建目录失败
            return;
        }
        File file;
        if (TextUtils.isEmpty(name)) {
            file = new File(filePath + "SDK_log.txt");
        } else {
            file = new File(filePath + name);
        }

        RandomAccessFile randomAccessFile = null;
        FileOutputStream fileOutputStream = null;
        try {
            if (appendMode) {
                randomAccessFile = new RandomAccessFile(file, "rw");
                // Seeking to the current length puts the new bytes at the end; for a 100-byte
                // file, writing starts at offset 100.
                randomAccessFile.seek(file.length());
                randomAccessFile.write(bytes);
                // The line flag adds a trailing "\n" only in append mode; the overwrite branch
                // ignores it.
                if (line) {
                    randomAccessFile.write("\n".getBytes());
                }
            } else {
                // FileOutputStream without an append flag truncates any existing file before
                // writing.
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(bytes);
                fileOutputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != randomAccessFile) {
                    randomAccessFile.close();
                }
                if (null != fileOutputStream) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
