// Stand-in for the vendor's device-configuration driver: RF registers, beeper, LEDs, the secure
// processor's clock and the device's versions and serial numbers. It keeps what it is told.
package hardware;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

import common.ApduResponse;

public class RfConfig {
    private static RfConfig instance;

    /** RF register values by tag, then by sub-register. */
    private final Map<Integer, Map<Integer, Integer>> registers = new TreeMap<>();
    private final Map<Integer, Integer> leds = new TreeMap<>();
    private byte[] time = new byte[6];
    private int beeps;

    public static synchronized RfConfig getInstance() {
        if (instance == null) {
            instance = new RfConfig();
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    /**
     * The register configuration as TLV: one outer 0x01 entry holding a 0x3D or 0x3E entry per
     * tag, whose value is (sub-register, value) byte pairs.
     */
    public int readConfig(byte[] request, ApduResponse response) {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        for (Map.Entry<Integer, Map<Integer, Integer>> tag : registers.entrySet()) {
            inner.write(tag.getKey());
            inner.write(tag.getValue().size() * 2);
            for (Map.Entry<Integer, Integer> pair : tag.getValue().entrySet()) {
                inner.write(pair.getKey());
                inner.write(pair.getValue());
            }
        }
        byte[] body = inner.toByteArray();
        byte[] data = new byte[body.length + 2];
        data[0] = 0x01;
        data[1] = (byte) body.length;
        System.arraycopy(body, 0, data, 2, body.length);
        response.data = data;
        response.length = data.length;
        return 0;
    }

    public void setRegister(int tag, int register, int value) {
        Map<Integer, Integer> pairs = registers.get(tag);
        if (pairs == null) {
            pairs = new TreeMap<>();
            registers.put(tag, pairs);
        }
        pairs.put(register, value);
    }

    public int getRegister(int tag, int register) {
        Map<Integer, Integer> pairs = registers.get(tag);
        return pairs == null || !pairs.containsKey(register) ? -1 : pairs.get(register);
    }

    public String getVersion() {
        return "SP-1.0";
    }

    /** 2 MP, 3 OS, 4 hardware, 5 SDK, 6 PSN, 7 DSN, 8 DSN2, 9 kernel. */
    public String getVersion(int type) {
        return type == 3 ? Build.DISPLAY : type + ".0";
    }

    /** 3 OS version, 7 serial number, 8 key serial number. */
    public String getInfo(int type) {
        switch (type) {
            case 3:
                return Build.DISPLAY;
            case 7:
                return "SN" + Build.SERIAL;
            case 8:
                return "KSN" + Build.SERIAL;
            default:
                return null;
        }
    }

    public void beep(boolean on, int interval, int count) {
        if (on) {
            beeps += count;
        }
    }

    public int getBeeps() {
        return beeps;
    }

    public void setLed(int index, int on, int color) {
        leds.put(index, on != 0 ? color : 0);
    }

    public void setLed(int index, boolean on) {
        leds.put(index, on ? 1 : 0);
    }

    /** 0 off, else the colour the LED shows. */
    public int getLed(int index) {
        Integer value = leds.get(index);
        return value == null ? 0 : value;
    }

    public byte[] getTime() {
        return time.clone();
    }

    public void setTime(byte[] time) {
        this.time = time.clone();
    }
}
