/*
 * Barcode scanning screen that shows a camera preview with a looping scan-line animation. Once a
 * drawing surface exists, it opens the camera, starts a DecodeThread and maps the on-screen crop
 * view into camera coordinates. The camera is opened on resume and closed on pause; hasSurface
 * decides whether to open it at once or wait for surfaceCreated. Each way out that carries a
 * result broadcasts "BarcodeResultAction" with a "code" extra and finishes; the code is empty on
 * back. A "finishBarcodeAction" broadcast closes the screen without any result.
 */
package app.scan;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.lang.reflect.Field;

import com.google.zxing.Result;
import base.BaseActivity;
import camera.CameraManager;
import decoding.BeepManager;
import decoding.DecodeThread;
import decoding.InactivityTimer;
import logging.Logger;
import beldelio.ComService;
import beldelio.ResourceHelper;

public final class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    private CameraManager cameraManager;
    private DecodeThread decodeThread;

    private RelativeLayout container;
    private RelativeLayout cropView;
    private ImageView scanLine;

    /**
     * Stays null until initCrop runs after the camera opens; handleDecode and getCropRect depend
     * on it being set.
     */
    private Rect cropRect = null;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. onResume reads it to choose between
     * opening the camera directly and registering for the surface callback.
     */
    private boolean hasSurface = false;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private SurfaceView preview = null;


    @Override
    protected void onDestroy() {
        // FinishReceiver may already have unregistered itself and set the field to null. The check
        // avoids a second unregisterReceiver, which would throw IllegalArgumentException.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout and every view id are looked up by name through ResourceHelper, not through R
        // constants.
        setContentView(ResourceHelper.getId(getApplication(), "layout", "activity_capture"));
        applyStyle(ComService.getInstance().theme);//载入样式屏
        finishReceiver = new FinishReceiver();
        IntentFilter finish = new IntentFilter("finishBarcodeAction");
        registerReceiver(finishReceiver, finish);


        preview = findViewById(ResourceHelper.getId(getApplication(), "id", "capture_preview"));


        container = findViewById(ResourceHelper.getId(getApplication(), "id", "capture_container"));

        cropView = findViewById(ResourceHelper.getId(getApplication(), "id", "capture_crop_view"));
        scanLine = findViewById(ResourceHelper.getId(getApplication(), "id", "capture_scan_line"));

        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);

        // Moves the scan line from the top of its parent to 90% of the parent's height in 4.5 s. A
        // repeat count of -1 loops forever, and each loop restarts from the top.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.9f);
        animation.setDuration(4500);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(animation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh CameraManager is made on every resume because onPause closes the driver.
        cameraManager = new CameraManager(getApplication());

        // Clearing the thread makes initCamera2 create a new DecodeThread for this resume.
        decodeThread = null;

        if (hasSurface) {
            initCamera2(preview.getHolder());
        } else {
            SurfaceHolder surfaceHolder = preview.getHolder();
            surfaceHolder.addCallback(this);
        }
        inactivityTimer.onResume();

    }

    @Override
    protected void onPause() {
        // Decoding is stopped and the thread dropped before the camera driver is closed below.
        if (decodeThread != null) {
            decodeThread.quitSynchronously();
            decodeThread = null;
        }
        inactivityTimer.onPause();
        beepManager.close();
        cameraManager.closeDriver();
        // Undoes the callback registration that onResume makes when no surface existed yet.
        if (!hasSurface) {
            SurfaceHolder surfaceHolder = preview.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }


    /**
     * Back broadcasts an empty result and closes. Returning false leaves the key event unconsumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendScanResult("");
        }
        return false;
    }

    @Override
    protected void onBackClicked() {
        super.onBackClicked();
        sendScanResult("");
    }


    private void closeScanner() {
        Logger.info(CaptureActivity.class, "关闭扫描Activity");
        finish();
    }

    /**
     * Both the OK button and cancelling the dialog finish the activity without any result
     * broadcast.
     */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("相机打开出错，请稍后重试");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * Hands out the DecodeThread as a Handler; it is null before the camera opens and after
     * onPause.
     */
    public  Handler getHandler() {
        return decodeThread;
    }

    /**
     * Reads the status bar height through reflection on the internal R$dimen class, and returns 0
     * if any step fails.
     */
    private int getStatusBarHeight() {
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void initCamera2(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // A late surface callback can reach here with the camera already open; returning avoids
        // opening it twice.
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // An existing thread is reused, so only the first successful open in a resume creates
            // one.
            if (decodeThread == null) {
                decodeThread = new DecodeThread(this, cameraManager, 0x300);
            }
            initCrop();
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            showCameraError();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraError();
        }
    }

    private void initCrop() {
        // The resolution's axes are swapped, so the view's horizontal axis maps to resolution.y.
        // With a 720x1280 container and resolution (1920, 1080), cameraWidth is 1080 and
        // cameraHeight is 1920.
        int cameraWidth = cameraManager.getCameraResolution().y;
        int cameraHeight = cameraManager.getCameraResolution().x;

        int[] location = new int[2];
        cropView.getLocationInWindow(location);

        int cropLeft = location[0];
        // Window coordinates include the status bar, so its height is subtracted to get the crop's
        // top.
        int cropTop = location[1] - getStatusBarHeight();

        int cropWidth = cropView.getWidth();
        int cropHeight = cropView.getHeight();


        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();

        // Scales view pixels to camera pixels with truncating integer division. Continuing the
        // example, a 500x500 crop at (110, 300) gives x=165, y=450, width=750 and height=750. A
        // zero container size throws ArithmeticException, which initCamera2 catches.
        int x = cropLeft * cameraWidth / containerWidth;
        int y = cropTop * cameraHeight / containerHeight;

        int width = cropWidth * cameraWidth / containerWidth;
        int height = cropHeight * cameraHeight / containerHeight;

        // Rect takes left, top, right and bottom, so right and bottom are the origin plus the
        // size.
        cropRect = new Rect(x, y, width + x, height + y);

        Log.e("SCANTEST", "initCrop:" + cropRect.toString());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null holder is only logged; on a first callback, initCamera2 then throws
        // IllegalStateException.
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Later surfaceCreated calls are ignored while a surface is held, so the camera is not
        // re-initialised.
        if (!hasSurface) {
            hasSurface = true;
            initCamera2(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // With the flag cleared, the next onResume waits for surfaceCreated instead of opening the
        // camera directly.
        hasSurface = false;
    }

    /**
     * Writes the crop size and decoded text into the bundle the caller passes in, then broadcasts
     * the text and closes. The bundle must be non-null, and cropRect must already be set.
     */
    public void handleDecode(Result rawResult, Bundle bundle) {
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();
        bundle.putInt("width", cropRect.width());
        bundle.putInt("height", cropRect.height());
        bundle.putString("result", rawResult.getText());
        sendScanResult(rawResult.getText());
    }

    private FinishReceiver finishReceiver = null;


    /**
     * Every result path goes through here: it broadcasts the code first, then finishes the
     * activity.
     */
    private void sendScanResult(String result) {
        Logger.info(CaptureActivity.class, "发送广播BarcodeResultAction");
        Intent intent = new Intent("BarcodeResultAction");
        intent.putExtra("code", result);
        sendBroadcast(intent);
        closeScanner();
    }

    /**
     * Closes the scanner when "finishBarcodeAction" arrives, without sending a result broadcast.
     */
    public class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(FinishReceiver.class, "进入finishBroadcastReceiver");
            Logger.info(FinishReceiver.class, "接收广播finishBarcodeAction");
            // The receiver is unregistered when this broadcast arrives, or otherwise in onDestroy.
            unregisterReceiver(finishReceiver);
            // Nulling the field makes onDestroy skip its own unregister call.
            finishReceiver = null;
            closeScanner();
        }
    }

}
