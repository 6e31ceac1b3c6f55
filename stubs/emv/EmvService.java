// Stand-in for the vendor's EMV kernel service interface (system service
// "com.pos.service.emvcore"): only the calls EmvCoreManager makes. See com.pos.service.EmvCoreHost.
package emv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface EmvService extends IInterface {
    void registerCallback(EmvCallback callback) throws RemoteException;
    void unregisterCallback(IBinder token) throws RemoteException;
    int getState() throws RemoteException;
    byte[] readData(int track) throws RemoteException;
    int getStatus() throws RemoteException;
    void reset() throws RemoteException;
    int queryParam(int a, int b) throws RemoteException;
    int checkParam(int a, int b, int c) throws RemoteException;
    void setOption(int option) throws RemoteException;
    void setMode(int mode) throws RemoteException;
    void setFlag(int flag) throws RemoteException;
    void setLevel(int level) throws RemoteException;
    void setTermInfo(TermInfo info) throws RemoteException;
    int setParam(EmvParam param) throws RemoteException;
    void setTimeout(int timeout) throws RemoteException;
    int getVersion() throws RemoteException;
    int getCount() throws RemoteException;
    int getResult() throws RemoteException;
    long getTimestamp() throws RemoteException;
    byte[] getBuffer() throws RemoteException;
    int getTag() throws RemoteException;
    int getType() throws RemoteException;
    int getSlot() throws RemoteException;
    void sendData(byte[] data) throws RemoteException;
    int getErrorCode() throws RemoteException;
    int getIndex() throws RemoteException;
    int bindListener(EmvServiceListener listener) throws RemoteException;
    int addApplication(ByteDump app) throws RemoteException;
    int getCapacity() throws RemoteException;
    int getSlotCount() throws RemoteException;
    int getFlags() throws RemoteException;
    int getRecordCount(int type) throws RemoteException;
    void clearCache() throws RemoteException;
    int getPinState() throws RemoteException;
    int setRange(int mode, int timeout) throws RemoteException;
    void flush() throws RemoteException;
    int getLength() throws RemoteException;
    int getCounter() throws RemoteException;
    String getName(int index) throws RemoteException;
    int verify(byte[] data) throws RemoteException;
    int getIndexCount() throws RemoteException;
    ByteDump[] getApplications() throws RemoteException;
    byte[] getOutput() throws RemoteException;
    TermInfo getTermInfo() throws RemoteException;
    EmvParam getMerchParam() throws RemoteException;
    byte[] readTlv(int tag) throws RemoteException;
    int setKeyValue(String key, String value) throws RemoteException;
    int processTransaction(int type, byte[] amount, byte[] otherAmount, int a, byte[] b, int c, byte[] d, int e) throws RemoteException;
    int selectApp(String aid) throws RemoteException;
    int getRemaining() throws RemoteException;
    String getLabel(int index) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one does not override onTransact, so calls that arrive
     * over binder from another process never reach these methods, and asInterface gives null for a
     * remote binder where the generated one wraps it in a Proxy.
     */
    abstract class Stub extends Binder implements EmvService {
        public static final String DESCRIPTOR = "emv.EmvService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object when it runs in this process, else null. */
        public static EmvService asInterface(IBinder binder) {
            return binder == null ? null : (EmvService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
