package a1;

import android.os.RemoteException;

/**
 * Follows a PIN entry on the PIN pad: the keyboard to show, each key, and how it ended.
 */
public interface PinInputListener {
    void onKeyboardShow(byte[] keys) throws RemoteException;

    void onInputKey(int key, int count) throws RemoteException;

    void onConfirm(byte[] pinBlock, boolean noPin) throws RemoteException;

    void onCancel() throws RemoteException;

    void onError(int error) throws RemoteException;
}
