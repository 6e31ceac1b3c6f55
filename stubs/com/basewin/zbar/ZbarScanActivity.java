// Stand-in for the vendor's camera barcode scanner screen. There is no camera here, so it ends the
// scan at once and reports no code, as the scanner does when the user backs out.
package com.basewin.zbar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ZbarScanActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", ""));
        finish();
    }
}
