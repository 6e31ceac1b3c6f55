package callback;

import android.os.RemoteException;

/**
 * Told the scanned code, or that the scan ended without one.
 */
public interface ScanCallback {
    void onScanned(String code) throws RemoteException;

    void onFinish() throws RemoteException;
}
