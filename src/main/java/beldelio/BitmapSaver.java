/*
 * Builds the whole BMP in memory: a 14-byte file header, a 40-byte info header, then pixel rows
 * stored bottom-up as blue, green, red, with alpha dropped. Returns false only when writing the
 * file fails.
 */
package beldelio;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import config.ReadState;

/**
 * Saves a picture as a 24-bit BMP file under ReadState.rootPath, the form the printer reads.
 */
public class BitmapSaver {
    public boolean saveBitmap(Bitmap bitmap, String fileName) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is padded to a multiple of four bytes: width 5 needs 15 bytes, and (15+3)&~3
        // gives 16.
        int rowSize = (width * 3 + 3) & ~3;
        int imageSize = rowSize * height;
        byte[] data = new byte[54 + imageSize];
        data[0] = 'B';
        data[1] = 'M';
        putInt(data, 2, data.length);
        putInt(data, 10, 54);
        putInt(data, 14, 40);
        putInt(data, 18, width);
        // A positive height marks the rows as stored bottom-up, which the row offset below
        // follows.
        putInt(data, 22, height);
        data[26] = 1;
        data[28] = 24;
        putInt(data, 34, imageSize);
        for (int y = 0; y < height; y++) {
            // Picture row y goes to file row height-1-y, so in a picture 10 rows high the top row
            // is written last.
            int row = 54 + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // An ARGB int holds blue in its low byte, then green, then red, which matches
                // BMP's byte order.
                data[row + x * 3] = (byte) pixel;
                data[row + x * 3 + 1] = (byte) (pixel >> 8);
                data[row + x * 3 + 2] = (byte) (pixel >> 16);
            }
        }
        File file = new File(ReadState.rootPath, fileName);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian, as BMP headers require: 54 becomes 36 00 00 00.
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
