/*
 * Keeps one shared registry of device bridges for JavaScript callers: beeper, card, LED, pinpad,
 * printer, PBOC, scan, GPS, serial port and device info. Either init or forceinit must run first.
 * Both store the Context, build the bridges and set initialized, and each getter throws
 * ServiceException until then. After that, each getter returns the cached bridge, creating it on
 * first use if the field is still null. init also fills ComService's verifyData with app and
 * firmware version details, publishes the SDK version as a property and aligns the SP clock with
 * system time.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.basewin.verify.DataVerify;

import java.text.SimpleDateFormat;
import java.util.Date;

import callback.InitCallback;
import errors.ServiceException;
import logging.Logger;
import beldelio.CommandBuilder;
import beldelio.ComService;
import beldelio.HexUtil;
import hardware.RfConfig;

public class ServiceManager2 {
    /**
     * The bridge fields are filled by init or forceinit and read by the getters. Any field left
     * null is created lazily by its getter, using the stored context.
     */
    private BeeperBinder beeper = null;
    /**
     * Set by init and forceinit; each getter's lazy creation passes it to the new bridge.
     */
    private Context context = null;
    private CardBridge card = null;
    private DeviceInfoBridge deviceInfo = null;
    private LedBridge led = null;
    private PbocBridge pboc = null;
    private PinpadBinder pinpad = null;
    private PrinterBridge printer = null;
    private ScanBridge scan = null;
    private GpsLocationBridge gps = null;
    private SerialPort serialPort = null;

    /**
     * The single shared instance, made on the first getInstence call; the private constructor
     * keeps other code from creating more.
     */
    private static ServiceManager2 instance = null;

    /**
     * Turns true only at the end of init or forceinit; until then every getter throws.
     */
    private boolean initialized = false;
    /**
     * Only stored and returned by setEnabled and getEnabled; nothing else in this class reads it.
     */
    private boolean enabled = false;
    // 0: record to DataVerify
    private int logLevel = 0;

    private ServiceManager2() {
    }

    private boolean checkVersion() {
        return true;
    }

    /**
     * Reads the SP time through deviceInfo, so deviceInfo must already exist; init builds it just
     * before calling this. Assumes getSpTime returns at least five bytes.
     */
    private void syncSpTime() throws RemoteException {
        Log.d("ServiceManager", "获取SP时间");
        byte[] sp_time = deviceInfo.getSpTime();
        Log.d("ServiceManager", "获取SP时间:" + HexUtil.toHexString(sp_time, sp_time.length));
        // The system time is formatted as 14 digits, year through seconds, before HexUtil.toBcd
        // encodes it.
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        Log.d("ServiceManager", "获取系统时间:" + time);
        byte[] time_data = HexUtil.toBcd(time, time.length());
        // Compares SP bytes 0 to 4 with encoded bytes 1 to 5. The first encoded byte is skipped,
        // and SP bytes from index 5 on are never compared or changed. Only on a mismatch are those
        // five bytes copied over and written back with setSpTime.
        if (!HexUtil.bytesEqual(sp_time, 0, time_data, 1, 5)) {
            Log.d("ServiceManager", "sp时间与系统时间不匹配，同步！");
            System.arraycopy(time_data, 1, sp_time, 0, 5);
            deviceInfo.setSpTime(sp_time);
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    @JavascriptInterface
    public static ServiceManager2 getInstence() {
        if (instance == null)
            instance = new ServiceManager2();
        return instance;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Forwarded to DataVerify with the prefix 0## only while logLevel is 0; any other level drops
     * the text.
     */
    public void recordInfo(String info) {
        if (logLevel == 0)
            DataVerify.a().c("0##" + info);
    }

    /**
     * Works like recordInfo but uses the prefix 1## and DataVerify's d method.
     */
    public void recordWarning(String warn) {
        if (logLevel == 0)
            DataVerify.a().d("1##" + warn);
    }

    @JavascriptInterface
    public void forceinit(Context context, InitCallback listener) {
        this.context = context;
        beeper = new BeeperBinder(this.context);
        deviceInfo = new DeviceInfoBridge(this.context);
        led = new LedBridge(this.context);
        pinpad = new PinpadBinder(this.context);
        printer = new PrinterBridge(this.context);
        pboc = new PbocBridge(this.context);
        scan = new ScanBridge(this.context);
        // If the GpsLocationBridge constructor fails, the error is logged and gps is left
        // unchanged (null on a first run). getGPS then retries and may throw.
        try {
            gps = new GpsLocationBridge(context);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(ServiceManager2.class, e.getMessage());
        }
        serialPort = new SerialPort(this.context);
        // initialized is set before the callback, so getters called from onInitDone succeed. A
        // null listener throws only after setup is done.
        initialized = true;
        listener.onInitDone();
    }

    @JavascriptInterface
    public BeeperBinder getBeeper() {
        // Every getter follows this pattern: the version check, then the initialized check, then
        // the cached bridge or a new one stored in the field for later calls.
        if (!checkVersion()) {
        	Logger.debug(ServiceManager2.class, "getBeeper 版本异常");
            throw new ServiceException("service版本异常，请确认系统版本!");
        }

        if (!initialized) {
        	Logger.debug(ServiceManager2.class, "ServiceManager未初始化!");
            throw new ServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        BeeperBinder service = beeper;
        if (service == null)
            service = beeper = new BeeperBinder(this.context);
        return service;
    }

    @JavascriptInterface
    public CardBridge getCard() {
        if (!checkVersion()) {
        	Logger.log(ServiceManager2.class, "getCard 版本异常");
            throw new ServiceException("service版本异常，请确认系统版本!");
        }

        if (!initialized) {
        	Logger.debug(ServiceManager2.class, "ServiceManager未初始化!");
            throw new ServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        CardBridge service = card;
        // card is the field most likely to be null here, since forceinit never builds it.
        if (service == null)
            service = card = new CardBridge(this.context);
        return service;
    }

    @JavascriptInterface
    public DeviceInfoBridge getDeviceinfo() {
        if (!checkVersion()) {
        	Logger.log(ServiceManager2.class, "getDeviceinfo 版本异常");
            throw new ServiceException("service版本异常，请确认系统版本!");
        }

        if (!initialized) {
        	Logger.debug(ServiceManager2.class, "ServiceManager未初始化!");
            throw new ServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        DeviceInfoBridge service = deviceInfo;
        if (service == null)
            service = deviceInfo = new DeviceInfoBridge(this.context);
        return service;
    }

    @JavascriptInterface
    public GpsLocationBridge getGPS() throws Exception {
        if (!checkVersion()) {
        	Logger.log(ServiceManager2.class, "getGPS 版本异常");
            throw new ServiceException("service版本异常，请确认系统版本!");
        }

        if (!initialized) {
        	Logger.debug(ServiceManager2.class, "ServiceManager未初始化!");
            throw new ServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        GpsLocationBridge service = gps;
        // Null when GPS construction failed during init or forceinit, so the retry happens here.
        if (service == null)
            service = gps = new GpsLocationBridge(this.context);
        return service;
    }

    @JavascriptInterface
    public LedBridge getLed() {
        if (!checkVersion()) {
        	Logger.log(ServiceManager2.class, "getLed 版本异常");
            throw new ServiceException("service版本异常，请确认系统版本!");
        }

        if (!initialized) {
        	Logger.debug(ServiceManager2.class, "ServiceManager未初始化!");
            throw new ServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        LedBridge service = led;
        if (service == null)
            service = led = new LedBridge(this.context);
        return service;
    }

    @JavascriptInterface
    public PbocBridge getPboc() {
        if (!checkVersion()) {
        	Logger.log(ServiceManager2.class, "getPboc 版本异常");
            throw new ServiceException("service版本异常，请确认系统版本!");
        }

        if (!initialized) {
        	Logger.debug(ServiceManager2.class, "ServiceManager未初始化!");
            throw new ServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        PbocBridge service = pboc;
        if (service == null)
            service = pboc = new PbocBridge(this.context);
        return service;
    }

    @JavascriptInterface
    public PinpadBinder getPinpad() {
        if (!checkVersion()) {
        	Logger.log(ServiceManager2.class, "getPinpad 版本异常");
            throw new ServiceException("service版本异常，请确认系统版本!");
        }

        if (!initialized) {
        	Logger.debug(ServiceManager2.class, "ServiceManager未初始化!");
            throw new ServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        PinpadBinder service = pinpad;
        if (service == null)
            service = pinpad = new PinpadBinder(this.context);
        return service;
    }

    @JavascriptInterface
    public PrinterBridge getPrinter() {
        if (!checkVersion()) {
        	Logger.log(ServiceManager2.class, "getPrinter 版本异常");
            throw new ServiceException("service版本异常，请确认系统版本!");
        }

        if (!initialized) {
        	Logger.debug(ServiceManager2.class, "ServiceManager未初始化!");
            throw new ServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        PrinterBridge service = printer;
        if (service == null)
            service = printer = new PrinterBridge(this.context);
        return service;
    }

    @JavascriptInterface
    public ScanBridge getScan() {
        if (!checkVersion()) {
        	Logger.log(ServiceManager2.class, "getScan 版本异常");
            throw new ServiceException("service版本异常，请确认系统版本!");
        }

        if (!initialized) {
        	Logger.debug(ServiceManager2.class, "ServiceManager未初始化!");
            throw new ServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        ScanBridge service = scan;
        if (service == null)
            service = scan = new ScanBridge(this.context);
        return service;
    }

    @JavascriptInterface
    public SerialPort getSerialPort() {
        if (!checkVersion()) {
        	Logger.log(ServiceManager2.class, "getSerialPort 版本异常");
            throw new ServiceException("service版本异常，请确认系统版本!");
        }

        if (!initialized) {
        	Logger.debug(ServiceManager2.class, "ServiceManager未初始化!");
            throw new ServiceException("ServiceManager未初始化，请先在Application中调用ServiceManager.getInstence().init()!");
        }

        SerialPort service = serialPort;
        // Lazy creation runs the model check in the SerialPort constructor again and picks the
        // same device path.
        if (service == null)
            service = serialPort = new SerialPort(this.context);
        return service;
    }

    @JavascriptInterface
    public void init(Context ctx) {
        this.context = ctx;
        
        Logger.init();
        
        DataVerify.a().b();
		// ComService is initialized before the steps below because they write into its verifyData.
		ComService.getInstance().init(ctx);

        Logger.log(ServiceManager2.class, "准备获取verifyData数据");
		//获取sdk版本号
		String sdkVersion = "2.0.19";
		ComService.getInstance().verifyData.sdkVersion = sdkVersion;
		// If the package lookup fails, only the stack trace is printed. appVersion, appName and
		// packageName keep their earlier values, and setup continues.
		try {
			PackageInfo pi = this.context.getPackageManager().getPackageInfo(
					this.context.getPackageName(),
					16384);
			//获取app版本号
			ComService.getInstance().verifyData.appVersion = pi.versionName;
			//获取app显示名称
			ComService.getInstance().verifyData.appName = pi.applicationInfo.loadLabel(this.context.getPackageManager()).toString();
			//获取app包名
			ComService.getInstance().verifyData.packageName = pi.packageName;

			String appVersion = ComService.getInstance().verifyData.appVersion;
			Logger.log(ServiceManager2.class, "App版本：" + appVersion);
			String appName = ComService.getInstance().verifyData.appName;
			Logger.log(ServiceManager2.class, "App名称：" + appName);
			String packageName = ComService.getInstance().verifyData.packageName;
			Logger.log(ServiceManager2.class, "App包名：" + packageName);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	    // Each version type is read by number and only logged. Types 3 and 5, logged as AP and
	    // SDK, are read again below and joined with no separator into mainVersion; a null part
	    // becomes the text null.
	    String VERSION_TYPE_AP = RfConfig.getInstance().getVersion(3);
	    Logger.log(ServiceManager2.class, "VERSION_TYPE_AP版本：" + VERSION_TYPE_AP);
	    String VERSION_TYPE_DSN = RfConfig.getInstance().getVersion(7);
	    Logger.log(ServiceManager2.class, "VERSION_TYPE_DSN版本：" + VERSION_TYPE_DSN);
	    String VERSION_TYPE_DSN2 = RfConfig.getInstance().getVersion(8);
	    Logger.log(ServiceManager2.class, "VERSION_TYPE_DSN2版本：" + VERSION_TYPE_DSN2);
	    String VERSION_TYPE_HW = RfConfig.getInstance().getVersion(4);
	    Logger.log(ServiceManager2.class, "VERSION_TYPE_HW版本：" + VERSION_TYPE_HW);
	    String VERSION_TYPE_KERNEL = RfConfig.getInstance().getVersion(9);
	    Logger.log(ServiceManager2.class, "VERSION_TYPE_KERNEL版本：" + VERSION_TYPE_KERNEL);
	    String VERSION_TYPE_MP = RfConfig.getInstance().getVersion(2);
	    Logger.log(ServiceManager2.class, "VERSION_TYPE_MP版本：" + VERSION_TYPE_MP);
	    String VERSION_TYPE_PSN = RfConfig.getInstance().getVersion(6);
	    Logger.log(ServiceManager2.class, "VERSION_TYPE_PSN版本：" + VERSION_TYPE_PSN);
	    String VERSION_TYPE_SDK = RfConfig.getInstance().getVersion(5);
	    Logger.log(ServiceManager2.class, "VERSION_TYPE_SDK版本：" + VERSION_TYPE_SDK);
        
        //版本号
        ComService.getInstance().verifyData.mainVersion = RfConfig.getInstance().getVersion(3) + RfConfig.getInstance().getVersion(5);
        Logger.log(ServiceManager2.class, "SDK版本："+sdkVersion);
        //设置SDK版本号数据
        CommandBuilder.setProperty("sys.pos.main_sdk_version", sdkVersion);

        // The toString result of verifyData is only logged, not stored.
        String verifyData = ComService.getInstance().verifyData.toString();
        Logger.log(ServiceManager2.class, "verifyData数据：" + verifyData);

        // Unlike forceinit, this fills only null fields, so bridges built earlier are kept.
        // deviceInfo must exist here because syncSpTime, run next, reads through it.
        if (beeper == null)
            beeper = new BeeperBinder(this.context);
        if (deviceInfo == null)
            deviceInfo = new DeviceInfoBridge(this.context);
        if (led == null)
            led = new LedBridge(this.context);
        if (pinpad == null)
            pinpad = new PinpadBinder(this.context);
        if (printer == null)
            printer = new PrinterBridge(this.context);
        if (pboc == null)
            pboc = new PbocBridge(this.context);
        if (scan == null)
            scan = new ScanBridge(this.context);
        if (card == null)
            card = new CardBridge(this.context);
        // A GPS failure is logged and leaves gps null for getGPS to retry.
        if (gps == null) {
            try {
                gps = new GpsLocationBridge(ctx);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log(ServiceManager2.class, e.getMessage());
            }
        }
        if (serialPort == null) {
            serialPort = new SerialPort(ctx);
        }

        // A RemoteException from the clock sync is logged and does not stop initialization. Other
        // exceptions propagate and leave initialized false.
        try {
            // 同步SP时间
            syncSpTime();
        } catch (RemoteException e) {
            e.printStackTrace();
            Logger.debug(ServiceManager2.class, "同步SP时间出错！");
        }

        initialized = true;
    }
}
