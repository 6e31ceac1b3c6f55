/*
 * Declares the calls a client makes on a remote service for key handling and data operations, and
 * a proxy that carries each call over Binder. ServiceStub.asInterface turns a binder into a
 * PosSecurityService. Each proxy method writes the interface token and its arguments into a pooled
 * Parcel, makes a blocking transact with a fixed code and rethrows any exception the service
 * reported. It then reads the results and recycles both parcels. Methods that take an ApduResponse
 * treat it as an output holder, filled from an optional payload after the status int.
 */
package pos.security.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import common.ApduResponse;

public interface PosSecurityService extends IInterface {
    void setListener(IPosSecurityListener listener) throws RemoteException;
    int loadKey(byte[] keyName,int client) throws RemoteException;
    int exchangeKeyInfo(PedKeyInfo keyInfo, PedKcvInfo kcvInfo) throws RemoteException;
    int sendKeyData(int algorithm, int keyType, int keyIdx, int keyLen, byte[] keyData, String keyAlg, IBinder keyInfo) throws RemoteException;
    int getState() throws RemoteException;
    int setKeyIndex(int keyType,int index) throws RemoteException;
    int readKeyBlock(int type,int index,byte[] buf,ApduResponse resp) throws RemoteException;
    int queryKey(int type, ApduResponse info) throws RemoteException;
    int encryptData(int keyIdx, int srcType, byte[] srcData, ApduResponse encDataInfo) throws RemoteException;
    int signData(byte[] keyInfo,byte[] srcData,ApduResponse signInfo) throws RemoteException;
    int verifySignature(byte[] keyInfo,byte[] dstData,ApduResponse resultInfo) throws RemoteException;
    int encryptBlock(byte[] srcData, ApduResponse encDataInfo) throws RemoteException;
    int decryptBlock(byte[] dstData, ApduResponse decDataInfo) throws RemoteException;
    int storeData(String name,byte[] data) throws RemoteException;
    int deleteKey(String behavior,ApduResponse type) throws RemoteException;
    String[] getNames(String behavior) throws RemoteException;
    int calcMac(byte[] data,byte[] keyInfo, ApduResponse macInfo) throws RemoteException;
    int verifyMac(byte[] data,byte[] keyInfo,byte[] mode,ApduResponse valid) throws RemoteException;
    int importKey(byte[] keyInfo,byte[] newKey,byte[] encryptKey) throws RemoteException;
    void registerListener(boolean flag, IBinder binder) throws RemoteException;
    int checkBinder(IBinder binder) throws RemoteException;
    void setMode(int timeout) throws RemoteException;
    int removeKey(String alg) throws RemoteException;

    /**
     * Abstract because it implements none of the interface methods; it holds asInterface and the
     * proxy class.
     */
    public abstract class ServiceStub extends Binder implements PosSecurityService{
        /**
         * Returns null for a null binder. A binder attached in this process under the descriptor
         * that also implements this interface is returned as is, so calls run directly. Any other
         * binder is wrapped in a ServiceProxy that marshals every call with transact.
         */
        public static PosSecurityService asInterface(IBinder binder){
            if(binder == null){
                return null;
            }

            IInterface iInterface = binder.queryLocalInterface("IPosSecurityService");
            if(iInterface != null && iInterface instanceof PosSecurityService){
                return (PosSecurityService)iInterface;
            }else {
                return new ServiceProxy(binder);
            }
        }

        /**
         * Client-side marshaller that turns each interface method into one transaction on the held
         * binder. Argument order and the transaction code in each method must match what the
         * service reads for that code, because the parcel carries bare values.
         */
        private static class ServiceProxy implements PosSecurityService{
            private final IBinder remote;

            ServiceProxy(IBinder binder){
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void setListener(IPosSecurityListener listener) throws RemoteException {
                // Parcels come from the platform pool and go back in finally, which also runs when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token comes first so a receiver that calls enforceInterface with the
                    // same descriptor accepts the call; any other string makes it reject the call.
                    data.writeInterfaceToken("IPosSecurityService");
                    // A null listener is sent as a null binder instead of failing here on
                    // listener.asBinder().
                    data.writeStrongBinder(listener!=null?listener.asBinder():null);
                    // Flags 0 make the call block until the service replies, unlike FLAG_ONEWAY.
                    remote.transact(1, data, reply, 0);
                    // Throws the exception the service wrote into the reply, if any. Otherwise it
                    // moves past the reply header so the next read gets the first result value.
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int loadKey(byte[] keyName, int client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    // A null keyName is written as length -1, which createByteArray on the reading
                    // side turns back into null.
                    data.writeByteArray(keyName);
                    data.writeInt(client);
                    remote.transact(25, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int exchangeKeyInfo(PedKeyInfo keyInfo, PedKcvInfo kcvInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");

                    // 1 marks a present parcelable, 0 a null one
                    if (keyInfo != null) {
                        data.writeInt(1);
                        keyInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (kcvInfo != null) {
                        data.writeInt(1);
                        kcvInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int sendKeyData(int algorithm, int keyType, int keyIdx, int keyLen, byte[] keyData, String keyAlg, IBinder listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeInt(algorithm);
                    data.writeInt(keyType);
                    data.writeInt(keyIdx);
                    data.writeInt(keyLen);
                    data.writeByteArray(keyData);
                    data.writeString(keyAlg);
                    data.writeStrongBinder(listener);
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getState() throws RemoteException {
                // Sends only the token, and the reply carries a single int.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    remote.transact(15, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setKeyIndex(int keyType, int keyIndex) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeInt(keyType);
                    data.writeInt(keyIndex);
                    remote.transact(13, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int readKeyBlock(int idx, int keyType, byte[] block, ApduResponse resp) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeInt(idx);
                    data.writeInt(keyType);
                    data.writeByteArray(block);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    // The result is read before the presence flag because that is their order in
                    // the reply.
                    int result = reply.readInt();
                    // With a null resp the payload is left unread; the reply is recycled right
                    // after, so the leftover bytes are dropped.
                    if (reply.readInt() != 0 && resp!= null){
                        resp.readFromParcel(reply);
                    }
                    return result;
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int queryKey(int keyType, ApduResponse result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeInt(keyType);
                    remote.transact(21, data, reply, 0);
                    reply.readException();
                    int state = reply.readInt();
                    if (reply.readInt() != 0 && result != null) {
                        result.readFromParcel(reply);
                    }
                    return state;
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int encryptData(int keyIdx, int srcType, byte[] srcData, ApduResponse encDataInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeInt(keyIdx);
                    data.writeInt(srcType);
                    data.writeByteArray(srcData);
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                    int state = reply.readInt();
                    if (reply.readInt() != 0 && encDataInfo != null) {
                        encDataInfo.readFromParcel(reply);
                    }
                    return state;
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int signData(byte[] keyInfo, byte[] srcData, ApduResponse signInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeByteArray(keyInfo);
                    data.writeByteArray(srcData);
                    // Transaction codes are fixed numbers paired with the service's dispatch and
                    // do not follow interface order. Changing one here routes the call to a
                    // different operation or to none.
                    remote.transact(35, data, reply, 0);
                    reply.readException();
                    int state = reply.readInt();
                    if (reply.readInt() != 0 && signInfo != null) {
                        signInfo.readFromParcel(reply);
                    }
                    return state;
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int verifySignature(byte[] keyInfo, byte[] dstData, ApduResponse resultInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeByteArray(keyInfo);
                    data.writeByteArray(dstData);
                    remote.transact(34,data,reply,0);
                    reply.readException();
                    int state = reply.readInt();
                    if (reply.readInt() != 0 && resultInfo != null) {
                        resultInfo.readFromParcel(reply);
                    }
                    return state;
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int encryptBlock(byte[] srcData, ApduResponse encDataInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeByteArray(srcData);
                    remote.transact(33, data, reply, 0);
                    reply.readException();
                    int state = reply.readInt();
                    if (reply.readInt()!=0 && encDataInfo!=null) {
                        encDataInfo.readFromParcel(reply);
                    }
                    return state;
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int decryptBlock(byte[] dstData, ApduResponse decDataInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeByteArray(dstData);
                    remote.transact(39, data, reply, 0);
                    reply.readException();
                    int state = reply.readInt();
                    if (reply.readInt()!=0 && decDataInfo != null) {
                        decDataInfo.readFromParcel(reply);
                    }
                    return state;
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int storeData(String name, byte[] data) throws RemoteException {
                // Named data1 because the parameter data holds the payload bytes. The request is
                // the name followed by the payload.
                Parcel data1 = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data1.writeInterfaceToken("IPosSecurityService");
                    data1.writeString(name);
                    data1.writeByteArray(data);
                    remote.transact(41, data1, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }finally {
                    reply.recycle();
                    data1.recycle();
                }
            }

            @Override
            public int deleteKey(String behavior, ApduResponse type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeString(behavior);
                    remote.transact(42, data, reply, 0);
                    reply.readException();
                    int state = reply.readInt();
                    if (reply.readInt() != 0 && type != null) {
                        type.readFromParcel(reply);
                    }
                    return state;
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] getNames(String behavior) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    // A null behavior is sent as an empty string, so the service never reads a
                    // null for this argument.
                    data.writeString(behavior==null?"":behavior);
                    remote.transact(46, data, reply, 0);
                    reply.readException();
                    return reply.readStringArray();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int calcMac(byte[] data, byte[] keyInfo, ApduResponse macInfo) throws RemoteException {
                Parcel data1 = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data1.writeInterfaceToken("IPosSecurityService");
                    data1.writeByteArray(data);
                    data1.writeByteArray(keyInfo);
                    remote.transact(36, data1, reply, 0);
                    reply.readException();
                    int state = reply.readInt();
                    if (reply.readInt() != 0 && macInfo != null) {
                        macInfo.readFromParcel(reply);
                    }
                    return state;
                }finally {
                    reply.recycle();
                    data1.recycle();
                }
            }

            @Override
            public int verifyMac(byte[] data1, byte[] data2,byte[] data3, ApduResponse valid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeByteArray(data1);
                    data.writeByteArray(data2);
                    data.writeByteArray(data3);
                    remote.transact(38, data, reply, 0);
                    reply.readException();
                    int state = reply.readInt();
                    if (reply.readInt() != 0 && valid != null) {
                        valid.readFromParcel(reply);
                    }
                    return state;
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int importKey(byte[] keyInfo, byte[] newKey, byte[] encryptKey) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try{
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeByteArray(keyInfo);
                    data.writeByteArray(newKey);
                    data.writeByteArray(encryptKey);
                    remote.transact(37, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(boolean flag, IBinder binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    // The boolean is carried as an int, 1 for true and 0 for false.
                    data.writeInt(flag?1:0);
                    data.writeStrongBinder(binder);
                    remote.transact(29, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int checkBinder(IBinder binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeStrongBinder(binder);
                    remote.transact(24, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMode(int timeout) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeInt(timeout);
                    remote.transact(31, data, reply, 0);
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int removeKey(String alg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try{
                    data.writeInterfaceToken("IPosSecurityService");
                    data.writeString(alg);
                    remote.transact(45, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
