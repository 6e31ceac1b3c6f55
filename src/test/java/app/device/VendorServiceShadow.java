package app.device;

import android.os.IBinder;
import android.os.ServiceManager;

import com.pos.service.PosServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Android's ServiceManager under Robolectric, with the vendor's POS services (the stand-ins in
 * stubs/) registered beside the system ones, as on the device. robolectric.properties names it.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class VendorServiceShadow extends ShadowServiceManager {
    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = PosServices.getService(name);
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }
}
