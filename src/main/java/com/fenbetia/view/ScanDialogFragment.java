/*
 * Shows a camera barcode scanner inside a dialog and hands the first decoded code to the hosting
 * activity. onAttach keeps the activity as an OnBarcodeScannedListener along with its application
 * context, and onCreateView adds a ZBarScannerView to the zbar_layout_area container. The camera
 * runs only between onResume and onPause, with this dialog as the result handler. handleResult
 * passes the decoded contents to the listener and dismisses the dialog.
 */
package com.fenbetia.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galla.app.R;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import java.util.Calendar;

public class ScanDialogFragment extends androidx.appcompat.app.AppCompatDialogFragment implements ZBarScannerView.ResultHandler {
    private LinearLayout scannerLayout;
    /**
     * Static, so it is shared by every instance and keeps the last header read; handleResult
     * passes the code on the same way whatever it holds.
     */
    private static String scanHeader = "";
    public Context appContext;
    /**
     * Null when the activity does not implement OnBarcodeScannedListener, since the
     * ClassCastException is caught and ignored; handleResult calls it.
     */
    OnBarcodeScannedListener resultListener;
    private View dialogView;
    private ZBarScannerView scannerView;

    public ScanDialogFragment() {
        Calendar.getInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the dialog leaves the foreground; onResume opens it again.
        this.scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered again on every resume before the camera starts.
        this.scannerView.setResultHandler(this);
        this.scannerView.startCamera();
    }

    // Reads the result key from the arguments and creates the dialog without a title bar
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            scanHeader = getArguments().getString("header", "");
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(1);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Later used to build the scanner view, so that view gets the application context rather
        // than the activity.
        this.appContext = activity.getApplicationContext();
        try {
            this.resultListener = (OnBarcodeScannedListener) activity;
        } catch (ClassCastException e) {
        }
    }

    // Passes the scanned code to the hosting activity and closes the dialog
    @Override
    public void handleResult(Result rawResult) {
        Log.d("Result", rawResult.getContents());
        Log.d("Result", rawResult.getBarcodeFormat().getName());
        if (scanHeader.equals("scannedBarcode")) {
            this.resultListener.onBarcodeScanned(rawResult.getContents());
        } else {
            this.resultListener.onBarcodeScanned(rawResult.getContents());
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.dialogView = inflater.inflate(R.layout.scan_popup, container, false);
        this.scannerView = new ZBarScannerView(this.appContext);
        scannerLayout = this.dialogView.findViewById(R.id.zbar_layout_area);
        this.scannerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scannerLayout.addView(this.scannerView);
        return this.dialogView;
    }

    /**
     * Implemented by the hosting activity to receive the scanned contents as a string.
     */
    public interface OnBarcodeScannedListener {
        void onBarcodeScanned(String barcode);
    }
}
