// Stand-in for the vendor's EMV service callback interface: what the emvcore service reports.
package emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface EmvCallback extends IInterface {
    void onInfo(int info, int arg);
    void onError(int error, int arg);
    void onCardDetected(int event);

    abstract class CallbackBase extends Binder implements EmvCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
