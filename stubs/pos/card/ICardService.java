// Stand-in for the vendor's card service interface (system service "com.pos.service.card"):
// only the calls CardManager makes. It runs in-process; see com.pos.service.CardHost.
package pos.card;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import common.ApduResponse;

public interface ICardService extends IInterface {
    void registerCallback(ICardCallback callback) throws RemoteException;
    int sendRequestRaw(byte[] data, ApduResponse rsp) throws RemoteException;
    int transceiveRaw(byte[] data, ApduResponse rsp, ApduResponse magRsp) throws RemoteException;
    int transmitRaw(int channel, int protocol, byte[] data, byte[] back) throws RemoteException;
    int writeDataRaw(int addr, byte[] value) throws RemoteException;
    int openDevice(ApduResponse rsp) throws RemoteException;
    int setCallbackHandler(int type, ApduResponse rsp) throws RemoteException;
    int verifyRaw(byte[] data, ApduResponse rsp) throws RemoteException;
    int controlDevice(int module, int value, int index, int length) throws RemoteException;
    int executeRaw(int command, byte[] data, ApduResponse rsp) throws RemoteException;
    int resetDevice(IBinder token) throws RemoteException;
    void sendDataRaw(Bundle data) throws RemoteException;
    int loadCardList(List<CardEntry> cards) throws RemoteException;
    int stopDevice() throws RemoteException;
    int queryStatusRaw(Bundle data) throws RemoteException;
    int configureRaw(Bundle data, int timeout) throws RemoteException;
    int processParamsRaw(int request, Bundle params) throws RemoteException;
    int startSessionRaw(int mode, Bundle options, IBinder token) throws RemoteException;
    Bundle getCardInfoRaw() throws RemoteException;
    int setEventCallbackRaw(int type, CardEntry provider) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this has no onTransact dispatch, and asInterface gives null,
     * not a Proxy, for a binder from another process.
     */
    abstract class Stub extends Binder implements ICardService {
        public static final String DESCRIPTOR = "pos.card.ICardService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object when it runs in this process, else null. */
        public static ICardService asInterface(IBinder binder) {
            return binder == null ? null : (ICardService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
