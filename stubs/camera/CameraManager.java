package camera;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Stand-in for the capture screen's camera driver (camera.CameraManager). This build has no
 * camera: what stands in front of the lens is a frame handed in through {@link #showFrame}, and the
 * preview hands it to the decoder that asks for the next frame, as a camera's one-shot preview
 * callback does.
 */
public final class CameraManager {

    /** The preview size, landscape as the sensor delivers it. */
    private static final Point RESOLUTION = new Point(640, 480);
    /** A camera delivers about 30 frames a second. */
    private static final long FRAME_INTERVAL_MS = 33;

    private static CameraManager opened;
    private static byte[] scene;

    private Handler previewHandler;
    private int previewMessage;

    public CameraManager(Context context) {
    }

    /**
     * Puts a scene in front of the lens: the luminance (Y) plane of a preview frame,
     * RESOLUTION.x by RESOLUTION.y bytes row by row, or null for nothing.
     */
    public static synchronized void showFrame(byte[] frame) {
        scene = frame;
        if (opened != null && opened.previewHandler != null) {
            opened.deliver(0);
        }
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (holder == null) {
            throw new IOException("No preview surface");
        }
        opened = this;
    }

    public synchronized void closeDriver() {
        if (opened == this) {
            opened = null;
        }
        previewHandler = null;
    }

    public synchronized boolean isOpen() {
        return opened == this;
    }

    public Point getCameraResolution() {
        return RESOLUTION;
    }

    /**
     * Hands the next frame to handler as message, with the width in arg1, the height in arg2 and
     * the bytes in obj.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        previewHandler = handler;
        previewMessage = message;
        if (scene != null && isOpen()) {
            deliver(FRAME_INTERVAL_MS);
        }
    }

    private void deliver(long delayMs) {
        previewHandler.sendMessageDelayed(
                previewHandler.obtainMessage(previewMessage, RESOLUTION.x, RESOLUTION.y, scene), delayMs);
        previewHandler = null;
    }
}
