// Stand-in for the vendor's printer service interface (system service "com.pos.service.printer"):
// only the calls PosPrinter makes. See com.pos.service.PrinterHost.
package printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterService extends IInterface {
    int getPrinterStatus() throws RemoteException;
    void sendRequest(int request, PrintRequest printRequest) throws RemoteException;
    IPosPrinter open(int deviceName, IBinder client) throws RemoteException;

    abstract class Stub extends Binder implements PrinterService {
        public static final String DESCRIPTOR = "printer.PrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object when it runs in this process, else null. */
        public static PrinterService asInterface(IBinder binder) {
            return binder == null ? null : (PrinterService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
