/*
 * Shows that the capture screen decodes a QR code from a camera frame, broadcasts it and finishes.
 * The receiver is registered before the activity is built so it catches the broadcast. The surface
 * callbacks are fired by hand so the screen acts as if its preview surface exists, and
 * CameraManager.showFrame feeds the frame, whose result is delivered once the main looper is
 * idled.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galla.app.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.qrcode.QRCodeWriter;
import camera.CameraManager;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void broadcastsTheCodeOfAQrCodeInFrontOfTheCamera() throws Exception {
        List<String> codes = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getStringExtra("code"));
            }
        }, new IntentFilter("BarcodeResultAction"));

        ActivityController<CaptureActivity> screen = Robolectric.buildActivity(CaptureActivity.class).setup();
        SurfaceView preview = screen.get().findViewById(R.id.capture_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied first so the loop is unaffected if a callback adds or removes
        // callbacks while the list is walked.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }

        CameraManager.showFrame(frameShowing("8901234567890"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("8901234567890"), codes);
        // After one code the screen is finishing, and exactly one broadcast was sent.
        assertTrue(screen.get().isFinishing());
    }

    /** A 640x480 grey preview frame with the QR code in its middle. */
    private static byte[] frameShowing(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // One byte per pixel, 640 by 480, a luminance plane with no colour.
        byte[] frame = new byte[640 * 480];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Offsets 220 and 140 centre the 200-pixel code: (640 - 200) / 2 = 220 and (480 -
                // 200) / 2 = 140.
                int cx = x - 220;
                int cy = y - 140;
                boolean dark = cx >= 0 && cy >= 0 && cx < 200 && cy < 200 && code.get(cx, cy);
                // Dark modules become 20 and everything else 230, so the code stands out on a
                // light grey frame.
                frame[y * 640 + x] = (byte) (dark ? 20 : 230);
            }
        }
        return frame;
    }
}
