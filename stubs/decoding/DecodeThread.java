package decoding;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import app.scan.CaptureActivity;
import camera.CameraManager;

/**
 * Stand-in for the capture screen's decoding helper (decoding.DecodeThread), the Handler that
 * CaptureActivity returns from getHandler(). It asks the camera for preview frames, decodes the
 * part inside the screen's crop rectangle with ZXing, and hands a code to
 * CaptureActivity.handleDecode; a frame without one makes it ask for the next. It decodes on the
 * main thread. Mode bits: 0x100 one-dimensional barcodes, 0x200 QR codes.
 */
public final class DecodeThread extends Handler {

    private static final int FRAME = 1;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running = true;

    public DecodeThread(CaptureActivity activity, CameraManager cameraManager, int decodeMode) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if ((decodeMode & 0x100) != 0) {
            formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                    BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
        }
        if ((decodeMode & 0x200) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
        cameraManager.requestPreviewFrame(this, FRAME);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what != FRAME || !running) {
            return;
        }
        Result result = decode((byte[]) message.obj, message.arg1, message.arg2);
        if (result != null) {
            activity.handleDecode(result, new Bundle());
        } else {
            cameraManager.requestPreviewFrame(this, FRAME);
        }
    }

    /** Stops decoding; a frame already on its way is dropped. */
    public void quitSynchronously() {
        running = false;
        removeMessages(FRAME);
    }

    private Result decode(byte[] data, int width, int height) {
        // The sensor is landscape and the screen portrait: turn the frame a quarter clockwise.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        Rect crop = activity.getCropRect();
        if (crop == null) {
            crop = new Rect(0, 0, height, width);
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width,
                crop.left, crop.top, crop.width(), crop.height(), false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
