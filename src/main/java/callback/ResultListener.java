/*
 * Twelve callbacks, each declared to throw RemoteException so that a step can be forwarded across
 * a process boundary. Most steps carry their data as Intent extras, which the emvresult classes
 * fill. The AID list, the card number with its confirmation data, the card type and
 * onGetEcBalance's success flag with its int balance arrive as plain arguments.
 */
package callback;

import android.content.Intent;
import android.os.RemoteException;

import java.util.List;

/**
 * Follows an EMV transaction step by step; ResultNotifier numbers the steps 0 to 11.
 */
public interface ResultListener {
    void onEmvError(Intent data) throws RemoteException;

    void onCardDetect(int cardType, Intent data) throws RemoteException;

    void onListenFinish() throws RemoteException;

    void onGetAID(List<String> aids) throws RemoteException;

    void onGetCardConfirmData(String cardNo, String data) throws RemoteException;

    void onRequestOnlineProcess(Intent data) throws RemoteException;

    void onGetEcBalance(boolean success, int balance) throws RemoteException;

    void onSecReadDataFull(Intent data) throws RemoteException;

    void onSendOutCardRequest(int cardType, Intent data) throws RemoteException;

    void onSendOutCardOver() throws RemoteException;

    void onTransInfoReturn(Intent data) throws RemoteException;

    void onWriteCardStatus(Intent data) throws RemoteException;
}
