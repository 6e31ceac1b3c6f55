// Stand-in for the vendor's system services process: it holds the card, EMV kernel, security (PIN
// pad) and printer services under the names the app looks up with android.os.ServiceManager. The
// test run's ServiceManager shadow answers those names from here.
package com.pos.service;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public final class PosServices {
    private static final Map<String, IBinder> services = new HashMap<>();

    public static synchronized IBinder getService(String name) {
        if (services.isEmpty()) {
            services.put("com.pos.service.card", new CardHost());
            services.put("com.pos.service.emvcore", new EmvCoreHost());
            services.put("com.pos.service.security", new SecurityHost());
            services.put("com.pos.service.printer", new PrinterHost());
        }
        return services.get(name);
    }
}
