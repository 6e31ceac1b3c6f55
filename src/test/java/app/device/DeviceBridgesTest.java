/*
 * Exercises the facade's other bridges, each test starting a fresh facade through Devices.start:
 * scanner, LEDs and beeper, GPS, device info and the serial port, plus forceinit. Results that
 * arrive by broadcast are delivered only after the paused main looper is idled. The LED, beeper
 * and device-info checks read the same RfConfig singleton that the bridges drive.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import beldelio.HexUtil;
import callback.ScanCallback;
import callbacks.LocationCallback;
import hardware.RfConfig;
import model.LocationInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceBridgesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scanStartsTheScannerAndHandsOnTheCode() throws Exception {
        final StringBuilder result = new StringBuilder();
        Devices.start().getScan().startScan(30, new ScanCallback() {
            @Override
            public void onScanned(String code) {
                result.append(code);
            }

            @Override
            public void onFinish() {
                result.append("finish");
            }
        });
        // startScan opens the capture screen, and the started component's class name shows which
        // activity was launched.
        assertEquals("app.scan.CaptureActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Sending the result broadcast with its "code" extra by hand takes the place of a real
        // scan.
        app.sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", "8901234567890"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the code is in the buffer, so onFinish has not run by this point.
        assertEquals("8901234567890", result.toString());
    }

    @Test
    public void forceinitReadiesTheFacade() throws Exception {
        // Clearing the static field makes getInstence build a new facade rather than return one
        // left from an earlier test.
        Field instance = ServiceManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        boolean[] done = new boolean[1];
        ServiceManager2.getInstence().forceinit(app, () -> done[0] = true);

        // The flag is read right after forceinit returns, so its callback has already run by then.
        assertTrue(done[0]);
        assertTrue(ServiceManager2.getInstence().getCard() != null);
    }

    @Test
    public void ledsAndBeeperAreDriven() throws Exception {
        ServiceManager2 devices = Devices.start();
        // LED 2 is set to colour 0x00FF00 and RfConfig reports back the same value; turning it off
        // reads back as 0.
        assertTrue(devices.getLed().enableLedIndex(2, 1, 0x00FF00));
        assertEquals(0x00FF00, RfConfig.getInstance().getLed(2));
        devices.getLed().enableLedIndex(2, false);
        assertEquals(0, RfConfig.getInstance().getLed(2));

        // The count is read first because it is compared as a difference; beep(3, ...) must add
        // exactly 3.
        int beeps = RfConfig.getInstance().getBeeps();
        devices.getBeeper().beep(3, 100, 200);
        assertEquals(beeps + 3, RfConfig.getInstance().getBeeps());
    }

    @Test
    public void gpsAsksTheLocationServiceAndReportsFixes() throws Exception {
        final LocationInfo[] fix = new LocationInfo[1];
        GpsLocationBridge gps = Devices.start().getGPS();
        // getGPS itself starts the location service, before startGPS is ever called.
        assertEquals("com.mdm.location.service", shadowOf(app).getNextStartedService().getAction());

        gps.startGPS(new LocationCallback() {
            @Override
            public void onLocation(LocationInfo location) {
                fix[0] = location;
            }

            @Override
            public void onError(String message) {
            }
        });
        // startGPS asks for fixes by broadcast, and a fix comes back by another broadcast whose
        // extras are strings; the longitude key is spelled "lontitude".
        assertEquals("bd.start.location", shadowOf(app).getBroadcastIntents().get(0).getAction());
        app.sendBroadcast(new Intent("bd.request.location").putExtra("latitude", "28.6139").putExtra("lontitude", "77.2090"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("28.6139", fix[0].getLatitude());
        assertEquals("77.2090", fix[0].getLongitude());
    }

    @Test
    public void deviceInfoGivesSerialsAndTheSyncedClock() throws Exception {
        // The clock is formatted before and after the bridge is made, so a minute that turns over
        // between the two still matches one of them.
        String before = new SimpleDateFormat("yyMMddHHmm").format(new Date());
        DeviceInfoBridge info = Devices.start().getDeviceinfo();
        String after = new SimpleDateFormat("yyMMddHHmm").format(new Date());

        // getSpTime gives five bytes whose hex reads as yyMMddHHmm, two decimal digits per byte.
        String clock = HexUtil.toHexString(info.getSpTime(), 5);
        assertTrue(clock, clock.equals(before) || clock.equals(after));
        // Serial number and key serial number must equal the values RfConfig holds at indexes 7
        // and 8.
        assertEquals(RfConfig.getInstance().getInfo(7), info.getSN());
        assertEquals(RfConfig.getInstance().getInfo(8), info.getKSN());
    }

    @Test
    public void serialPortWritesAndReadsBack() throws Exception {
        SerialPort port = Devices.start().getSerialPort();
        byte[] frame = {0x02, 0x31, 0x32, 0x03};
        assertTrue(port.open());
        assertTrue(port.init(115200, (byte) 0, (byte) 1, (byte) 8, false));
        assertTrue(port.sendData(frame));
        // The written frame is read back whole, so the port acts as a loopback here.
        assertArrayEquals(frame, port.readData(500));
        assertTrue(port.close());
        // Once the port is closed, a read gives null instead of data.
        assertNull(port.readData(100));
    }
}
