/*
 * Defines callbacks that another process invokes over Binder to report task status, progress,
 * results, responses, events and errors, together with a stub that turns incoming transactions
 * into those callbacks. A subclass of ListenerStub supplies the nine callback bodies. Each call
 * arrives with a code from 1 to 9, the interface token and the arguments. onTransact checks the
 * token, unpacks the arguments in a fixed order, runs the matching callback and writes an empty
 * success reply.
 */
package pos.security.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPosSecurityListener extends IInterface {
    void onComplete(int pkgIdx,byte[] respData,byte[] extData);
    void onEvent(int pkgIdx,int taskId);
    void onFinished(int pkgIdx);
    void onResponse(int pkgIdx,byte[] respData);
    void onProgress(int taskId,int percent);
    void onStatusChanged(int taskId,int status);
    void onError(int errCode);
    void onResult(int taskId,byte[] resultBuf);
    void onDataReceived(byte[] resultBuf,int dataLen);
    public abstract static class ListenerStub extends  Binder implements IPosSecurityListener{
        /**
         * The constructor registers this object under the descriptor string, so a
         * queryLocalInterface call with the same string in this process returns the object itself
         * rather than a proxy.
         */
        public ListenerStub(){
            attachInterface(this,"IPosSecurityListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads arguments in the exact order the sender wrote them, since a Parcel
            // holds no names. Code 3 expects a byte array and then an int, while code 5 expects an
            // int and then a byte array, so mixing them up misreads the data.
            switch (code) {
                case 1: {
                    // enforceInterface throws a SecurityException when the token in the parcel is
                    // not this descriptor, so such a call never reaches the callback.
                    data.enforceInterface("IPosSecurityListener");
                    this.onStatusChanged(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("IPosSecurityListener");
                    this.onProgress(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("IPosSecurityListener");
                    this.onDataReceived(data.createByteArray(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("IPosSecurityListener");
                    this.onError(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("IPosSecurityListener");
                    this.onResult(data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface("IPosSecurityListener");
                    this.onResponse(data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface("IPosSecurityListener");
                    this.onEvent(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    data.enforceInterface("IPosSecurityListener");
                    this.onComplete(data.readInt(), data.createByteArray(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    data.enforceInterface("IPosSecurityListener");
                    this.onFinished(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                // Writes the descriptor string into the reply without checking a token.
                case 1598968902: {
                    reply.writeString("IPosSecurityListener");
                    return true;
                }
                // Codes not matched above go to Binder's own handling, which returns false for
                // codes it does not recognise.
                default:{
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
