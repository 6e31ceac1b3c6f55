// Stand-in for the vendor's interface of one opened printer: only the calls PosPrinter makes.
package printer;

import android.os.Bundle;
import android.os.RemoteException;

public interface IPosPrinter {
    void registerCallback(IPrinterCallback callback) throws RemoteException;
    int printLine(String text) throws RemoteException;
    int printRaw(String text) throws RemoteException;
    int addBitmap(String path) throws RemoteException;
    int startPrint() throws RemoteException;
    int getDeviceState() throws RemoteException;
    int queryState(PrinterState state) throws RemoteException;
    Bundle getParameters() throws RemoteException;
    void setParameters(Bundle parameters) throws RemoteException;
    void setSettings(PrinterSettings settings) throws RemoteException;
    int getPaperState() throws RemoteException;
    int measureText(String text) throws RemoteException;
    int setMode(int mode, int data1, int data2) throws RemoteException;
}
