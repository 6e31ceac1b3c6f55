// Stand-in for the vendor's card service callback interface: what the card service reports.
package pos.card;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ICardCallback extends IInterface {
    void onInfo(int type, int arg);
    void onError(int error, int subError);
    void onCardDetected(int cardType);

    abstract class Stub extends Binder implements ICardCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
