package mc;

import android.content.Context;

/**
 * Stand-in for the Bluetooth printer SDK's printer device (kept under the SDK's obfuscated names).
 * It follows the device's life cycle: f opens a logical name registered with the config loader
 * (u2.a_2), a claims it, g enables it, and m prints only then, recording the data in
 * {@link #printed}; b closes it.
 */
public class f_2 {

    public static final StringBuilder printed = new StringBuilder();
    private String openName;
    private boolean claimed;
    private boolean enabled;
    private boolean async;

    public f_2(Context context) {
    }

    public void l(qc.c_2 listener) {
    }

    public void j(qc.d_2 listener) {
    }

    public void k(qc.e_2 listener) {
    }

    public void i(qc.b_2 listener) {
    }

    /** Opens the device registered under this logical name. */
    public void f(String logicalName) throws d_2 {
        if (!u2.a_2.has(logicalName)) {
            throw new d_2("no device named " + logicalName);
        }
        openName = logicalName;
    }

    /** Claims the open device. */
    public void a(int timeout) throws d_2 {
        if (openName == null) {
            throw new d_2("not open");
        }
        claimed = true;
    }

    public boolean d() {
        return claimed;
    }

    /** Enables or disables the claimed device. */
    public void g(boolean enable) throws d_2 {
        if (!claimed) {
            throw new d_2("not claimed");
        }
        enabled = enable;
    }

    public boolean e() {
        return enabled;
    }

    public void n(boolean asyncMode) throws d_2 {
        async = asyncMode;
    }

    /** Prints data on a station of the enabled device. */
    public void m(int station, String data) throws d_2 {
        if (!enabled) {
            throw new d_2("not enabled");
        }
        printed.append(data);
    }

    /** Closes the device. */
    public void b() throws d_2 {
        openName = null;
        claimed = false;
        enabled = false;
    }
}
