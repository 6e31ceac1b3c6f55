package qa;

import android.os.RemoteException;

/**
 * Stand-in for the built-in printer service interface that PrinterConnector binds to. The
 * callback arguments are unused (callers pass null).
 */
public interface IPrinterService {

    void printText(String text, Object callback) throws RemoteException;

    void sendRawData(byte[] data, Object callback) throws RemoteException;

    void setPrinterStyle(int key, int value) throws RemoteException;

    void requestStatus(Object callback) throws RemoteException;

    void requestCancel(Object callback) throws RemoteException;

    void abort(int lines, Object callback) throws RemoteException;
}
