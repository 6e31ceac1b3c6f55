package u2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bluetooth printer SDK's device config loader (kept under the SDK's obfuscated
 * names). The config is kept for the process: e opens it (and fails before d has made it), a adds
 * an entry, f removes one, c lists them and g saves.
 */
public class a_2 {

    private static List<nc.d_2> saved;
    private List<nc.d_2> entries;

    public a_2(Context context) {
    }

    public static boolean has(String logicalName) {
        if (saved != null) {
            for (nc.d_2 entry : saved) {
                if (entry.T().equals(logicalName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void e() throws Exception {
        if (saved == null) {
            throw new Exception("no config file");
        }
        entries = new ArrayList<>(saved);
    }

    public void d() {
        entries = new ArrayList<>();
    }

    public List<nc.d_2> c() {
        return entries;
    }

    public void f(String logicalName) {
        entries.removeIf(entry -> entry.T().equals(logicalName));
    }

    public void a(String logicalName, int deviceCategory, String productName, int deviceBus, String address) {
        entries.add(new nc.d_2(logicalName));
    }

    public void g() {
        saved = new ArrayList<>(entries);
    }
}
