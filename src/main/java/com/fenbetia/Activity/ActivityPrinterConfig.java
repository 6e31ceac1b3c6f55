/*
 * Lets the user pick a receipt printer (a USB printer, a bonded Bluetooth device, or a built-in
 * type chosen in a spinner) and saves the choice as a small JSON config through PrefsStore. It
 * also exposes static methods that the rest of the app calls to connect and to print a SalesOrder.
 * The config's "brand" string picks the path: connectFromConfig opens the link and printOrder
 * chooses which receipt printer class to call. Static fields hold the current controller, the last
 * config and the USB flag, so they outlive this screen and are shared by every caller; printOrder,
 * connectBluetoothPrinter and closePrinter are static synchronized. USB state arrives
 * asynchronously: scanUsbPrinters asks for permission, and usbReceiver, registered in onCreate and
 * removed in onDestroy, does the connect and reacts to detach. The rest of the screen is the
 * navigation drawer, whose entries are shown by permission and each start ActivityContent with a
 * target key.
 */
package com.fenbetia.Activity;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenbetia.view.ClickThrottle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import usbprinter.PrinterService;
import app.model.SalesOrder;
import app.database.ReceiptBuilder;
import app.database.ReceiptPrinter;
import app.database.TextBillPrinter;
import app.database.ThermalBillPrinter;
import app.device.ServiceManager2;
import app.printer.PrinterController;
import app.util.AppUtils;
import app.util.PrefsStore;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class ActivityPrinterConfig extends BaseActivity {
    /**
     * Shared by every instance and every printOrder caller; only connectBluetoothPrinter sets it,
     * and closePrinter or a failed Bluetooth connect clears it. printOrder treats any non-null
     * value as a usable Bluetooth link.
     */
    private static PrinterController printerConnection;
    /**
     * Holds the last config passed to connectFromConfig, even when that connect failed. printOrder
     * reads it before falling back to PrefsStore. A choice saved on this screen drops it.
     */
    private static JSONObject printerConfig;
    /**
     * Static USB flag: set true when a printer-class device is found or the permission broadcast
     * connects one, and set false after close, detach or a receiver error. onSavePressed checks it
     * before anything else, so it outranks a list selection.
     */
    private static boolean printerConnected;
    /**
     * Backing list of listAdapter. It is changed only on the UI thread inside loadBondedDevices
     * and read by position in onSavePressed.
     */
    private final ArrayList<CharSequence> deviceNames = new ArrayList<>();
    private ListView pairedDeviceList;
    private ArrayAdapter<CharSequence> listAdapter;
    private DrawerLayout drawerLayout;
    private ImageView retailerLogo;
    private FirebaseCrashlytics crashLogger;

    private Spinner printerSpinner = null;
    /**
     * Only ever set to "USB", and used only in the connect error log.
     */
    private String connectionType = "";
    private UsbManager usbManager = null;
    /**
     * Written by both scanUsbPrinters and usbReceiver, so it holds whichever device was handled
     * last.
     */
    private UsbDevice usbDevice = null;
    /**
     * Built in onCreate; its broadcast action is the one usbReceiver filters for, so permission
     * answers come back to that receiver.
     */
    private PendingIntent permissionIntent = null;
    private Button connectButton;
    private Button closeButton;
    private TextView statusText = null;

    /**
     * One receiver handles two actions: the answer to requestPermission and a USB detach. Both
     * paths update the shared flag, the status text and the buttons through updateConnectionState.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action= intent.getAction();

                if ("com.PRINTSDKSample".equals(action)) {
                    // Locks the receiver object, so two permission answers cannot run the connect
                    // and the flag update at the same time.
                    synchronized (this) {
                        usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A refused permission returns without touching the flag, so a value set
                        // true during the scan stays true.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                            // A result of 0 counts as success; any other value is shown as a
                            // connect error.
                            if (PrinterService.connect(getApplicationContext(),usbDevice) == 0) {
                                printerConnected= true;
                                statusText.setText("Connect Success");
                                // With true this also drops the cached static config and stores a
                                // USB config in PrefsStore.
                                updateConnectionState(printerConnected);
                            } else {
                                printerConnected = false;
                                statusText.setText("Connect Error");
                                updateConnectionState(printerConnected);
                            }
                        } else {
                            return;
                        }
                    }
                }

                // The detached device is checked interface by interface, and only a printer-class
                // device closes the service, so unplugging other hardware leaves the printer state
                // alone.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null) {
                        // interface class 7 is the USB printer class
                        for (int i=0; i<usbDevice.getInterfaceCount(); i++) {
                            if (usbDevice.getInterface(i).getInterfaceClass() == 7) {
                                // Runs once per printer-class interface, so a device with two such
                                // interfaces is closed and updated twice.
                                PrinterService.close();
                                printerConnected = false;
                                updateConnectionState(printerConnected);
                                statusText.setText("Please connect printer");
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure leaves the flag false, but the buttons and status text are not
                // updated on this path.
                printerConnected = false;
                Log.e("SDKSample", "Activity_Main --> mUsbReceiver " + e.getMessage());
            }
        }
    };

    /**
     * The reference is dropped only when disconnect returns normally. If it throws, the old
     * controller stays set and the exception is only logged.
     */
    private static synchronized void closePrinter(){
        if(printerConnection != null){
            try {
                printerConnection.disconnect();
                printerConnection = null;
            }catch (Exception ignored){
                Log.i("printer", "closed");
            }
        }
    }
    /**
     * Needs "logicalName" and "address" in the config; if either is missing it returns false
     * before touching the current controller. Otherwise the previous controller is closed first so
     * that only one is held. A failed connect clears the field, so the next printOrder reconnects
     * instead of reusing a controller that never connected.
     */
    public static synchronized Boolean connectBluetoothPrinter(Context context, JSONObject config){
        String logicalName,  address;
        try {
            logicalName = config.getString("logicalName");
            address = config.getString("address");
        } catch (Exception e){
            return false;
        }

        closePrinter();
        printerConnection = new PrinterController(context);
        if(printerConnection.connectPrinter(0, logicalName, address, true)) return true;
        else printerConnection = null;
        return false;
    }

    /**
     * Routes on the "brand" string: "2" goes to Bluetooth, "4" starts the built-in printer's device
     * services, and "1" always yields false. Any other
     * value or a JSON error also returns false. The config is remembered in the static field even
     * when the connect fails.
     */
    public static Boolean connectFromConfig(Context context, JSONObject config){
        printerConfig = config;
        try {
            if(config.getString("brand").equals("1")) return connectUnsupported(context, config);
            else if(config.getString("brand").equals("2")) return connectBluetoothPrinter(context, config);
            else if(config.getString("brand").equals("4")) { ServiceManager2.getInstence().init(context); return true; }
        } catch (Exception ignored){

        }
        return  false;
    }
    public static Boolean connectUnsupported(Context context, JSONObject config){
        // Takes no action, so both connectFromConfig for brand "1" and printOrder's USB branch
        // receive false from it.
        return  false;
    }

    /**
     * Sets printerConnected as soon as any printer-class device is found, before permission is
     * granted, and clears it when none is attached now. The receiver later overwrites the flag
     * with the real connect result. usbDevice ends as the last device enumerated.
     */
    private void scanUsbPrinters() {
        connectionType = "USB";
        printerConnected = false;
        usbManager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
        // Walks every attached USB device, not just the first, and each printer-class interface
        // triggers its own permission request.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            usbDevice = device;
            // interface class 7 is the USB printer class
            for (int i=0; i<usbDevice.getInterfaceCount(); i++) {
                if (usbDevice.getInterface(i).getInterfaceClass() == 7) {
                    Log.d("PRINT_TAG", new StringBuilder().append("vendorID--").append(usbDevice.getVendorId()).append("ProductId--").append(usbDevice.getProductId()).toString());
                    printerConnected = true;
                    // The answer arrives later as a broadcast to usbReceiver, which performs the
                    // actual PrinterService connect.
                    usbManager.requestPermission(usbDevice, permissionIntent);
                }
            }
        }
        // Both branches end in updateConnectionState. With true it saves the USB config at once,
        // before the permission answer has arrived.
        if(!printerConnected){
            statusText.setText("Please connect printer");
            printerConnected = false;
            updateConnectionState(printerConnected);
        }else{
            updateConnectionState(printerConnected);
        }
    }

    /**
     * Fills the navigation drawer from the stored user JSON: header names, logo, a plan-expiry
     * banner and one visibility switch per menu entry. It also wires the expand and collapse
     * arrows of each drawer section.
     */
    private void setupDashboard(){
        //nav view items
        TextView companyName = findViewById(R.id.navigation_header_company_name_text_view);
        TextView userName = findViewById(R.id.navigation_header_user_name_text_view);
        // A missing key stops the header update where it fails, but the rest of the setup still
        // runs.
        try {
            companyName.setText(PrefsStore.getUser(this).getJSONObject("configs").getString("company"));
            userName.setText(PrefsStore.getUser(this).getJSONObject("data").getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        retailerLogo = findViewById(R.id.retailer_logo);

        // url stays null when the logo key is missing; the placeholder is set either way.
        String url = null;
        try {
            url = PrefsStore.getUser(ActivityPrinterConfig.this).getJSONObject("configs").getString("company_logo");

        } catch (Exception ignored) {

        }

        Glide.with(this)
                .load(url)
                .placeholder(R.drawable.fete_logo_v6)
                .apply(RequestOptions.centerCropTransform())
                .into(retailerLogo);

        LinearLayout stockMainLayout = findViewById(R.id.stock_main_layout);
        // The stock section header is shown when either of its two entries is allowed, matching
        // the checks used for those entries further down.
        if(AppUtils.hasStockRequest(this) || AppUtils.hasStockTaking(this)){
            stockMainLayout.setVisibility( View.VISIBLE);
        }else{
            stockMainLayout.setVisibility( View.GONE);
        }

        Button planExpireTxt = findViewById(R.id.plan_expire);
        // Starts hidden, so it appears only when one of the two text-setting cases below runs.
        planExpireTxt.setVisibility(View.GONE);
        try {
            JSONObject user = PrefsStore.getUser(this);
            if (user.has("todays_due_data")) {
                // Trial plans show a countdown for any days value other than "0"; other plans show
                // one only when days parses to 5 or less. Example: days "3" with pkg_type "Paid"
                // shows the package text, days "12" shows nothing, and days "0" shows nothing for
                // either type.
                if (!user.getJSONObject("todays_due_data").getString("days").equals("0") && user.getJSONObject("todays_due_data").getString("pkg_type").equals("Trial")) {
                    planExpireTxt.setText(getResources().getString(R.string.trial_version_expires) + "  " + user.getJSONObject("todays_due_data").getString("days") + "  " + getResources().getString(R.string.days_txt));
                    planExpireTxt.setVisibility(View.VISIBLE);
                } else {

                    if (user.getJSONObject("todays_due_data").getString("days").equals("0")){
                        Log.d("TAG", "openCloseHeading: ");
                    }else if (Integer.valueOf(user.getJSONObject("todays_due_data").getString("days")) <= 5) {
                        planExpireTxt.setText(getResources().getString(R.string.package_expires) + "  " + user.getJSONObject("todays_due_data").getString("days") + "  " + getResources().getString(R.string.days_txt));
                        planExpireTxt.setVisibility(View.VISIBLE);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each drawer entry from here on is visible only when its AppUtils check returns true, and
        // gone otherwise.
        RelativeLayout dasboardlayout = findViewById(R.id.dashboard_layout);
        if (AppUtils.hasHomePermission(this))
            dasboardlayout.setVisibility(View.VISIBLE);
        else
            dasboardlayout.setVisibility(View.GONE);

        RelativeLayout productlayout = findViewById(R.id.product_layout);

        if (AppUtils.hasItems(this))
            productlayout.setVisibility(View.VISIBLE);
        else
            productlayout.setVisibility(View.GONE);

        RelativeLayout customerhistoryLayout = findViewById(R.id.customer_history_layout);
        if (AppUtils.hasCustomers(this))
            customerhistoryLayout.setVisibility(View.VISIBLE);
        else
            customerhistoryLayout.setVisibility(View.GONE);

        RelativeLayout storeConfigLayout = findViewById(R.id.showstoreConfig_layout);
        if(AppUtils.hasConfigPermission(this))
            storeConfigLayout.setVisibility(View.VISIBLE);
        else
            storeConfigLayout.setVisibility(View.GONE);

        RelativeLayout salesPersonLayout = findViewById(R.id.sales_person_layout);
        if (AppUtils.hasEmployees(this))
            salesPersonLayout.setVisibility(View.VISIBLE);
        else
            salesPersonLayout.setVisibility(View.GONE);

        LinearLayout register_layout = findViewById(R.id.layout_open_close_register);
        if(AppUtils.hasSalesRegister(this))
            register_layout.setVisibility(View.VISIBLE);
        else
            register_layout.setVisibility(View.GONE);


        ImageView open_close_settings = findViewById(R.id.open_close_settings);
        LinearLayout settings_container = findViewById(R.id.settings_container);

        // Each arrow toggles its own container and flips its icon to match; the open state lives
        // only in the container's visibility.
        open_close_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view ) {
                if (settings_container.getVisibility() == View.VISIBLE){
                    settings_container.setVisibility(View.GONE);
                    open_close_settings.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                }else {
                    settings_container.setVisibility(View.VISIBLE);
                    open_close_settings.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });

        ImageView open_close_reports = findViewById(R.id.open_close_reports);
        LinearLayout reports_container = findViewById(R.id.reports_container);

        open_close_reports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view ) {
                if (reports_container.getVisibility() == View.VISIBLE){
                    reports_container.setVisibility(View.GONE);
                    open_close_reports.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                }else {
                    reports_container.setVisibility(View.VISIBLE);
                    open_close_reports.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });

        ImageView open_close_stock = findViewById(R.id.stock_view);
        LinearLayout stock_container = findViewById(R.id.stock_container);

        open_close_stock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view ) {
                if (stock_container.getVisibility() == View.VISIBLE){
                    stock_container.setVisibility(View.GONE);
                    open_close_stock.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                }else {
                    stock_container.setVisibility(View.VISIBLE);
                    open_close_stock.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });

        ImageView open_close_register = findViewById(R.id.open_close_register);
        LinearLayout register_container = findViewById(R.id.register_container);

        open_close_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view  ) {
                if (register_container.getVisibility() == View.VISIBLE){
                    register_container.setVisibility(View.GONE);
                    open_close_register.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                }else {
                    register_container.setVisibility(View.VISIBLE);
                    open_close_register.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });

        // The register row and its arrow toggle the same container and icon, so clicking either
        // keeps the two in step.
        register_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view   ) {
                if (register_container.getVisibility() == View.VISIBLE){
                    register_container.setVisibility(View.GONE);
                    open_close_register.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                }else {
                    register_container.setVisibility(View.VISIBLE);
                    open_close_register.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });

        ImageView open_close_sales = findViewById(R.id.open_close_sales);
        LinearLayout sale_container = findViewById(R.id.sale_container);

        open_close_sales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view   ) {
                if (sale_container.getVisibility() == View.VISIBLE){
                    sale_container.setVisibility(View.GONE);
                    open_close_sales.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                }else {
                    sale_container.setVisibility(View.VISIBLE);
                    open_close_sales.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });

        LinearLayout sales_layout = findViewById(R.id.layout_open_close_sales);

        // As with the register row, the sales row and its arrow share one container and one icon.
        sales_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view   ) {
                if (sale_container.getVisibility() == View.VISIBLE){
                    sale_container.setVisibility(View.GONE);
                    open_close_sales.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                }else {
                    sale_container.setVisibility(View.VISIBLE);
                    open_close_sales.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });



        RelativeLayout stockrequest = findViewById(R.id.stock_request_layout);
        if (AppUtils.hasStockRequest(this))
            stockrequest.setVisibility(View.VISIBLE);
        else
            stockrequest.setVisibility(View.GONE);

        RelativeLayout stockupdate = findViewById(R.id.stock_update_layout);
        if (AppUtils.hasStockTaking(this))
            stockupdate.setVisibility(View.VISIBLE);
        else
            stockupdate.setVisibility(View.GONE);

        RelativeLayout editsale = findViewById(R.id.edit_sale_layout);
        if (AppUtils.canEditSales(this))
            editsale.setVisibility(View.VISIBLE);
        else
            editsale.setVisibility(View.GONE);

        RelativeLayout returnsale = findViewById(R.id.return_sale_layout);
        if (AppUtils.canModifySales(this))
            returnsale.setVisibility(View.VISIBLE);
        else
            returnsale.setVisibility(View.GONE);

        RelativeLayout creditnote = findViewById(R.id.menu_icon_credit_note_layout);
        if (AppUtils.hasCreditNotes(this))
            creditnote.setVisibility(View.VISIBLE);
        else
            creditnote.setVisibility(View.GONE);

        RelativeLayout cancelsale = findViewById(R.id.cancel_sales_layout);
        if (AppUtils.canDeleteSales(this))
            cancelsale.setVisibility(View.VISIBLE);
        else
            cancelsale.setVisibility(View.GONE);

    }
    /**
     * Entry point for printing a sale from anywhere in the app. It first makes sure a config is
     * known: the cached static one, else the saved one (connecting with it), else it opens this
     * screen with a "print" extra. The "brand" string then picks the printer: "2" uses the
     * Bluetooth controller and reconnects if none is held, "usb" uses PrinterService, "3" and "4"
     * call their bill printers directly, and "1" or an unknown brand gives false.
     */
    public static synchronized boolean printOrder(Context context, SalesOrder order){
        if(printerConfig == null){
            printerConfig = PrefsStore.getPrinter(context);
            // The connect result is ignored here; the brand branches below either reconnect or
            // report the failure themselves.
            if(printerConfig != null) ActivityPrinterConfig.connectFromConfig(context, printerConfig);
            else {
                // With nothing saved the config stays null, so the getString below throws, the
                // catch swallows it and the method returns false; the caller's user only sees the
                // settings screen open.
                Intent intent = new Intent(context, ActivityPrinterConfig.class);
                intent.putExtra("print", true);
                context.startActivity(intent);
            }
        }

        try {
            if(printerConfig.getString("brand").equals("2")){
                if (printerConnection != null){
                    // A held controller is reused without checking whether its link is still up.
                    return ReceiptBuilder.printReceipt(printerConnection, context, order);
                }else{
                    // On success connectFromConfig has replaced printerConnection, so the receipt
                    // goes to the new controller.
                    if(connectFromConfig(context, printerConfig)) return ReceiptBuilder.printReceipt(printerConnection, context, order);
                    else AppUtils.showStyledToast(context, "Unable to connect");
                }
            }else if(printerConfig.getString("brand").equals("1")){
                return false;
            }else if(printerConfig.getString("brand").equals("usb")){
                if(PrinterService.isConnected()){
                    return ReceiptPrinter.print(context, order);
                }else{
                    // connectUnsupported returns false, so when PrinterService is not connected
                    // this branch ends in the toast and a false result.
                    if(connectUnsupported(context, printerConfig)) return ReceiptPrinter.print(context, order);
                    else AppUtils.showStyledToast(context, "Unable to connect");
                }
            }else if(printerConfig.getString("brand").equals("3")){
                // No connection is checked for brands "3" and "4"; the printer call's result is
                // returned as it is.
                return TextBillPrinter.printReceipt(context, order);
            }else if(printerConfig.getString("brand").equals("4")){
                return ThermalBillPrinter.printReceipt(context, order);
            }
        }catch (Exception ignored){

        }
        // Reached after a failed-connect toast, an unknown brand or any swallowed exception.
        return false;
    }

    /**
     * Reads the bonded devices on a background thread, then replaces the list and notifies the
     * adapter on the UI thread, the only place an adapter's data may change. Entries take the
     * form "name (address)", which onSavePressed parses back.
     */
    private void loadBondedDevices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Without a Bluetooth adapter the list keeps its previous contents.
                if (bluetoothAdapter != null) {
                    final ArrayList<CharSequence> names = new ArrayList<>();
                    for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                        // Example: a bonded device named P1 at address AA:BB becomes the entry "P1
                        // (AA:BB)".
                        names.add(device.getName() + " (" + device.getAddress() + ")");
                    }
                    if (listAdapter != null) {
                        ActivityPrinterConfig.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deviceNames.clear();
                                deviceNames.addAll(names);
                                listAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }).start();

    }

    /**
     * Every drawer item goes through here: ActivityContent starts with the target key in the
     * "fragment" extra and this activity finishes, so it leaves the back stack.
     */
    private void openFragment(String fragment){
        Intent intent = new Intent(this, ActivityContent.class);
        intent.putExtra("fragment",fragment);
        startActivity(intent);
        finish();
    }

    public void onMenuProfileDetailPressed(View view) {
        openFragment("profileDetail");
    }

    public void onMenuHelpPressed(View view) {
        openFragment("help");
    }

    public void onMenuContactUsPressed(View view) {
        openFragment("contactUs");
    }

    public void onMenuCloseRegister(View view) {
        openFragment("closeRegister");
    }

    public void onMenuOpenRegister(View view) {
        openFragment("openRegister");
    }

    public void onMenuReturnPressed(View view) {
        openFragment("return");
    }

    public void onMenuPaymentPressed(View view) {
        openFragment("payment");
    }

    public void onMenuSuspendedSalesPressed(View view) {
        openFragment("suspendedSales");
    }

    public void onMenuSalesRecordPressed(View view) {
        openFragment("salesRecord");
    }

    public void onMenuNewSalePressed(View view) {
        openFragment("newActivity");
    }

    public void onMenuEditSalePressed(View view) {
        openFragment("editSale");
    }

    public void onMenuPrinterSetting(View view) {
        openFragment("printerSetting");
    }

    public void onGrnButtonPressed(View view) {
        openFragment("grnButton");
    }
    public void onCreditNotePressed(View view) {
        openFragment("creditNote");
    }

    public void onProductButtonPressed(View view) {
        openFragment("productButton");
    }

    public void onlanguageFragmentButtonPressed(View view) {
        openFragment("Language");
    }

    public void onStockRequestBtnPressed(View view) {
        openFragment("StockRequest");
    }

    public void onStockUpdateBtnPressed(View view) {
        openFragment("StockUpdate");
    }

    public void onPosSettingButtonPressed(View view) { openFragment("onPosSettingButtonPressed");}

    public void onUserSettingButtonPressed(View view) {
        openFragment("onUserSettingButtonPressed");
    }

    public void onOnlineOrdersPressed(View view) {
        openFragment("onlineOrders");
    }

    public void onPaymentHistoryPressed(View view) {
        openFragment("onPaymentHistoryPressed");
    }
    public void onAdminAccessPressed(View view) {
        openFragment("onAdminAccessPressed");
    }

    public void onKhataPressed(View view) {
        openFragment("onKhataPressed");
    }

    public void onSettingButtonPressed(View view) {
        openFragment("Settings");
    }

    public void onSelfCheckOutPressed(View view) {
        openFragment("onSelfCheckOutPressed");
    }

    public void onLogoutPressed(View view) {
        // The stored user is cleared on a background thread while the login screen starts; the two
        // flags clear the current task, so Back cannot return here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PrefsStore.clearUser(ActivityPrinterConfig.this);
            }
        }).start();
        Intent intent = new Intent(this, ActivityLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void openNavigationDrawer(View view) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawers();
        else
            drawerLayout.openDrawer(GravityCompat.START);
    }
    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");
        Intent setIntent = new Intent(this, ActivityContent.class);
        startActivity(setIntent);
        finish();
    }

    public void onSalesPersonPressed(View view) {
        openFragment("onSalesPersonPressed");
    }
    public void onCustomerHistoryPressed(View view) {
        openFragment("customerhistory");
    }

    public void onCancelSalesPressed(View view) {
        openFragment("onCancelSalesPressed");
    }

    public void onDashboardPressed(View view) {
        openFragment("dashboard");
    }

    public void onClickClose(View v) {

        // ClickThrottle gates rapid repeat taps; a refused tap does nothing at all.
        if (!ClickThrottle.isClickAllowed()) {
            return;
        }

        try {
            // Closing clears the shared USB flag and swaps the buttons back;
            // updateConnectionState(false) also shows the select-device toast.
            PrinterService.close();
            printerConnected = false;
            updateConnectionState(printerConnected);
            statusText.setText("Please connect to printer");

        } catch (Exception e) {
            Log.e("SDKSample", "Activity_Main --> onClickClose " + e.getMessage());
        }
    }

    public void onClickConnect(View v) {

        if (!ClickThrottle.isClickAllowed()) {
            return;
        }

        try {
            // Only the USB button is handled; any other view id falls through without action.
            switch (v.getId()) {

                case R.id.btnUSB:
                    scanUsbPrinters();
                    break;
            }
        } catch (Exception e) {
            Log.e("SDKSample", "Activity_Main --> onClickConnect " + connectionType + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_config);

        // Crashlytics
        crashLogger = FirebaseCrashlytics.getInstance();
        crashLogger.log("Start logging!");
        crashLogger.setUserId("id-99999");
        crashLogger.setCustomKey("Email", "user@company.example");

        setupDashboard();

        TextView title = findViewById(R.id.navigation_header_title_text_view);
        title.setText(getResources().getString(R.string.printer_settings_heading));

        LinearLayout pos_header_container = findViewById(R.id.pos_header_container);
        pos_header_container.setVisibility(View.GONE);

        Button rtsPrinterBtn = findViewById(R.id.save_printer_btn);
        pairedDeviceList = findViewById(R.id.paired_device_list_list_view);
        printerSpinner = findViewById(R.id.printer_name_list_spinner);
        drawerLayout = findViewById(R.id.activity_drawer);

        // The list shows deviceNames directly, and single-choice mode lets onSavePressed read the
        // checked position.
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, deviceNames);
        pairedDeviceList.setAdapter(listAdapter);
        pairedDeviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The logo is loaded again here onto the same view that setupDashboard has already filled.
        retailerLogo = findViewById(R.id.retailer_logo);

        String url = null;
        try {
            url = PrefsStore.getUser(ActivityPrinterConfig.this).getJSONObject("configs").getString("company_logo");

        } catch (Exception ignored) {

        }

        Glide.with(this)
                .load(url)
                .placeholder(R.drawable.fete_logo_v6)
                .apply(RequestOptions.centerCropTransform())
                .into(retailerLogo);

        // In the Bluetooth and built-in save paths the spinner's position, not its text, becomes
        // the "brand" value, so reordering this array changes which printer a saved config
        // selects.
        ArrayAdapter<CharSequence> printerSpinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.printer_name_list, android.R.layout.simple_spinner_dropdown_item);
        printerSpinner.setAdapter(printerSpinnerAdapter);

        /*  <--Printer-->     */

        permissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("com.PRINTSDKSample"), 0);
        // Listens for both the permission answer and USB detach. It is registered on the
        // application context and removed again in onDestroy.
        IntentFilter filter = new IntentFilter("com.PRINTSDKSample");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        getApplicationContext().registerReceiver(usbReceiver, filter);

        // usbReceiver and updateConnectionState write to these three views.
        statusText = findViewById(R.id.txtTips);
        connectButton = findViewById(R.id.btnUSB);
        closeButton = findViewById(R.id.btnClose);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing here re-reads the bonded devices each time the screen becomes visible.
        loadBondedDevices();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration on the application context in onCreate; without it the receiver
        // would outlive this activity and keep writing to its views.
        getApplicationContext().unregisterReceiver(usbReceiver);
        super.onDestroy();
    }

    /**
     * Saves the choice in priority order: a connected USB printer first, then the checked bonded
     * device, then spinner positions 3 and 4; with none of these nothing is saved. Clearing the
     * static config first makes the next printOrder reload from PrefsStore, unless the Bluetooth
     * path sets the field again through connectFromConfig.
     */
    public void onSavePressed(View view) {
        printerConfig = null;
        Log.d("PrinterSetting", "USB Printer" + printerConnected);

         if (printerConnected) {
            try {
                // This local shadows the static field, so only PrefsStore receives it.
                JSONObject printerConfig = new JSONObject();
                printerConfig.put("logicalName", "Retsol POS USB Printer");
                printerConfig.put("address", "");
                printerConfig.put("brand", "usb");
                PrefsStore.setPrinter(this, printerConfig);
                AppUtils.showToast(this, "Retsol POS USB  Printer connected");
            } catch (Exception e){
                AppUtils.showStyledToast(this, "Failed to connect the printer");
                e.printStackTrace();
            }

        } else if(pairedDeviceList.getCheckedItemPosition() >= 0){
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                    Service.LAYOUT_INFLATER_SERVICE);
            final PopupWindow popup = new PopupWindow(
                    inflater.inflate(R.layout.loader,null),WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
            // The full-screen loader blocks input while the connect runs off the UI thread; every
            // outcome below dismisses it.
            popup.showAtLocation(view, Gravity.CENTER, 0, 0);
            String deviceName = deviceNames.get(pairedDeviceList.getCheckedItemPosition()).toString();
            // The address is cut from the entry built in loadBondedDevices: in "P1 (AA:BB)"
            // indexOf(" (") is 2, so the substring runs from 4 to the ")" at 9 and gives "AA:BB".
            String deviceAddress = deviceName.substring(deviceName.indexOf(" (") + 2, deviceName.indexOf(")"));
            try {
                JSONObject printerConfig = new JSONObject();
                printerConfig.put("logicalName", deviceName);
                printerConfig.put("address", deviceAddress);
                // The position is stored as a number and getString in connectFromConfig turns it
                // back into text, so position 2 takes the Bluetooth path, position 4 the built-in
                // one, and any other position reports that it could not connect.
                printerConfig.put("brand", printerSpinner.getSelectedItemPosition());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(connectFromConfig(ActivityPrinterConfig.this, printerConfig)){
                            Log.d("bluetooth", "connected");
                            // The config is written to PrefsStore only after a successful connect.
                            PrefsStore.setPrinter(ActivityPrinterConfig.this, printerConfig);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    popup.dismiss();
                                    // When printOrder opened this screen with the "print" extra,
                                    // success closes it and returns to the caller instead of
                                    // showing a toast.
                                    if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("print")){
                                        finish();
                                    }else AppUtils.showToast(ActivityPrinterConfig.this, "Printer Connected.");
                                }
                            });
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    popup.dismiss();
                                    AppUtils.showStyledToast(ActivityPrinterConfig.this, "Unable to connect");
                                }
                            });
                        }
                    }
                }).start();
            }catch (Exception e){
                popup.dismiss();
                AppUtils.showStyledToast(this, "Error");
                e.printStackTrace();
            }
        } else {
            // With no USB printer and no checked device, positions 3 and 4 are saved without any
            // connect attempt; printOrder later sends brands "3" and "4" to their own bill
            // printers.
            if(printerSpinner.getSelectedItemPosition() == 3){
                try {
                    JSONObject printerConfig = new JSONObject();
                    printerConfig.put("logicalName", "Sunmi Inbuilt Printer");
                    printerConfig.put("address", "");
                    printerConfig.put("brand", printerSpinner.getSelectedItemPosition());
                    PrefsStore.setPrinter(this, printerConfig);
                    AppUtils.showToast(this, "Sunmi Printer connected");
                    Log.d("Printer Setting ","Printer Setting is set as Sunmi");
                } catch (Exception e){
                    AppUtils.showStyledToast(this, "Failed to connect the printer");
                    e.printStackTrace();
                }
            } else if(printerSpinner.getSelectedItemPosition() == 4){
                try {
                    JSONObject printerConfig = new JSONObject();
                    printerConfig.put("logicalName", "Acme Smart POS Inbuilt Printer");
                    printerConfig.put("address", "");
                    printerConfig.put("brand", printerSpinner.getSelectedItemPosition());
                    PrefsStore.setPrinter(this, printerConfig);
                    AppUtils.showToast(this, "Acme Smart POS Printer connected");
                } catch (Exception e){
                    AppUtils.showStyledToast(this, "Failed to connect the printer");
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Swaps the connect and close buttons. With true it also drops the static config and saves a
     * USB config, so the next printOrder reloads it and takes the "usb" branch; with false it only
     * prompts for a device and leaves the saved config in place.
     */
    public void updateConnectionState(boolean isConnected){
        if(isConnected){
            printerConfig = null;
            closeButton.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
            try {
                JSONObject printerConfig = new JSONObject();
                printerConfig.put("logicalName", "Retsol POS USB Printer");
                printerConfig.put("address", "");
                printerConfig.put("brand", "usb");
                PrefsStore.setPrinter(this, printerConfig);
                AppUtils.showToast(this, " USB  Printer connected");
            } catch (Exception e){
                AppUtils.showStyledToast(this, "Failed to connect the printer");
                e.printStackTrace();
            }
        }else{
            closeButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.VISIBLE);
            AppUtils.showStyledToast(this, "Select the printer device");
        }
    }
}
