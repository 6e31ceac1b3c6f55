/*
 * Prints JSON jobs through the printer bridge and checks both the callback events and what the
 * printer host recorded. The helper waits for "finish" by sleeping and idling the main looper,
 * since the print runs apart from the test thread and its callbacks may be posted to that looper.
 * The checks look only at the last entries of PrinterHost.printed(), so entries before this job do
 * not matter.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.pos.service.PrinterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import callback.PrintCallback;
import config.ReadState;

@RunWith(RobolectricTestRunner.class)
public class PrinterBridgeTest {

    /** Prints the job on the built-in printer and returns the callback's events once it finishes. */
    private static List<String> print(String job, Bitmap[] bitmaps) throws Exception {
        // Synchronized because the callback may add events from the printing thread while the loop
        // reads the list.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        PrintCallback callback = new PrintCallback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }

            @Override
            public void onError(int errorCode, String message) {
                events.add("error " + errorCode);
            }
        };

        Devices.start().getPrinter().print(job, bitmaps, callback);
        // At most 500 rounds of 10 ms, about five seconds, after which the events are returned as
        // they stand.
        for (int i = 0; i < 500 && !events.contains("finish"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events;
    }

    @Test
    public void builtInPrinterPrintsTextAndPictureAndReportsTheEnd() throws Exception {
        Bitmap logo = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        String job = "{\"spos\":[{\"type\":1,\"content\":\"Total 120.00\",\"align\":6,\"bold\":true},{\"type\":2,\"align\":6}]}";

        // The type 2 entry takes the one bitmap given, so text and picture print, followed by
        // three line feeds.
        assertEquals(Arrays.asList("start", "finish"), print(job, new Bitmap[]{logo}));
        List<String> printed = PrinterHost.printed();
        // The bitmap is written as a BMP file under ReadState.rootPath and printed from that path.
        String picture = ReadState.rootPath + "jpg1.bmp";
        assertEquals(Arrays.asList("text:Total 120.00", "bitmap:" + picture, "text:\n\n\n"),
                printed.subList(printed.size() - 3, printed.size()));
        byte[] bmp = Files.readAllBytes(new File(picture).toPath());
        // The file starts with 'B', holds the 64-pixel width at offset 18, and byte 54, the first
        // after the 54 header bytes, is 0.
        assertEquals('B', bmp[0]);
        assertEquals(64, bmp[18]);
        assertEquals(0, bmp[54]);
    }

    @Test
    public void aPictureWithoutBitmapsIsLeftOutAndTheRestPrints() throws Exception {
        String job = "{\"spos\":[{\"type\":1,\"content\":\"Paid 50.00\",\"align\":5},{\"type\":2,\"align\":6}]}";

        // With no bitmaps the picture entry is skipped, yet the job still reaches "finish" with no
        // error event.
        assertEquals(Arrays.asList("start", "finish"), print(job, null));
        List<String> printed = PrinterHost.printed();
        assertEquals(Arrays.asList("text:Paid 50.00", "text:\n\n\n"), printed.subList(printed.size() - 2, printed.size()));
    }
}
