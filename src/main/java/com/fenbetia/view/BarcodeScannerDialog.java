/*
 * Shows a camera barcode scanner inside a dialog and hands the first decoded code back to the
 * fragment set as its target. onCreateView places a ZBarScannerView in the layout's
 * zbar_layout_area. onResume registers this dialog as the result handler and starts the camera,
 * and onPause stops it, so the camera runs only while the dialog is resumed. handleResult picks
 * the extra key from the header argument read in onCreateDialog, calls the target's
 * onActivityResult with result code -1 (Activity.RESULT_OK), and dismisses.
 */
package com.fenbetia.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galla.app.R;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

public class BarcodeScannerDialog extends androidx.appcompat.app.AppCompatDialogFragment implements ZBarScannerView.ResultHandler {
    private LinearLayout scannerLayout;
    /**
     * Header read from this dialog's own arguments; empty when none were given.
     */
    private String scanHeader = "";
    /**
     * Set in onAttach, before onCreateView builds the scanner view with it.
     */
    public Context appContext;
    private View dialogView;
    private FirebaseCrashlytics crashlytics;
    /**
     * Created in onCreateView; onPause and onResume both call into it, so they depend on the view
     * having been created first.
     */
    private ZBarScannerView scannerView;

    public BarcodeScannerDialog() {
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
        // The handler is registered again on every resume before the camera starts, so decoded
        // codes reach handleResult.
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

    // Passes the scanned code back to the target fragment and closes the dialog
    @Override
    public void handleResult(Result rawResult) {
        Log.d("Result", rawResult.getContents());
        Log.d("Result", rawResult.getBarcodeFormat().getName());
        // Example: header "scannedBarcode" sends the contents as extra "scannedBarcode"; any other
        // header, including the empty default, sends them as "barcode".
        if (scanHeader.equals("scannedBarcode")) {
            // Uses the target fragment and request code set by whoever showed this dialog; -1 is
            // Activity.RESULT_OK.
            getTargetFragment().onActivityResult(getTargetRequestCode(), -1, new Intent().putExtra("scannedBarcode", rawResult.getContents()));
        } else {
            getTargetFragment().onActivityResult(getTargetRequestCode(), -1, new Intent().putExtra("barcode", rawResult.getContents()));
        }
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.appContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each creation writes a log line, a user id and a custom key to Firebase Crashlytics;
        // none of this affects scanning.
        this.crashlytics = FirebaseCrashlytics.getInstance();
        this.crashlytics.log("Start logging!");
        this.crashlytics.setUserId("id-99999");
        this.crashlytics.setCustomKey("Email", "user@mail.example");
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
}
