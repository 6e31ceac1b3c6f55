// Stand-in for the vendor's chip-card driver: it keeps the EMV applications (AIDs) and CA public
// keys it is given.
package common;

import java.util.ArrayList;
import java.util.List;

public class IccDriver {
    private static IccDriver instance;

    private final List<byte[]> aids = new ArrayList<>();
    private final List<byte[]> capks = new ArrayList<>();
    private boolean sdkStarted;
    private boolean driverStarted;

    public static synchronized IccDriver getInstance() {
        if (instance == null) {
            instance = new IccDriver();
        }
        return instance;
    }

    public void initSdk() {
        sdkStarted = true;
    }

    public void initDriver() {
        driverStarted = true;
    }

    public int writeAid(byte[] data, int len) {
        return add(aids, data, len);
    }

    public int writeCapk(byte[] data, int len) {
        return add(capks, data, len);
    }

    private int add(List<byte[]> list, byte[] data, int len) {
        if (!sdkStarted || !driverStarted || data == null || len <= 0) {
            return -1;
        }
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        list.add(copy);
        return 0;
    }

    public List<byte[]> getAids() {
        return aids;
    }
}
