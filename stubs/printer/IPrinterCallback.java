// Stand-in for the vendor's printer callback interface: what an opened printer reports.
package printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IPrinterCallback extends IInterface {
    void onStatusChanged(int status, int extra);
    void onError(int error, int extra);
    void onResult(int what, int extra, int param, int value);

    abstract class Stub extends Binder implements IPrinterCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
