package app.device;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the device layer as the app does, once per test: each test has a new application, so the
 * facade and its bridges are made anew for it.
 */
public final class Devices {
    public static ServiceManager2 start() throws Exception {
        Field instance = ServiceManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ServiceManager2 devices = ServiceManager2.getInstence();
        devices.init(RuntimeEnvironment.getApplication());
        return devices;
    }
}
