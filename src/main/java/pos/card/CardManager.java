/*
 * Client-side singleton for a card service that is looked up by name through ServiceManager. Most
 * public methods forward one call to the service and return its int result, or -1 when a
 * RemoteException is thrown. Events go the other way: the service calls a binder callback, which
 * only posts a Message to a Handler, and the Handler hands each event to every registered listener
 * on its looper thread. The listener list is the one piece of state shared between callers and the
 * Handler, so all access to it goes through its own lock.
 */
package pos.card;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import logging.BuildConfig;
import logging.Logger;
import policy.SecurityPolicy;
import common.ApduResponse;
import common.AttributeBuilder;
import common.PrinterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CardManager {
    private static final String TAG = "PosCardManager";
    /**
     * Gates only the debug log lines; listener dispatch and error logging run either way.
     */
    private static final boolean DEBUG = BuildConfig.DEBUG;

    private static final int MSG_ON_INFO = 1;
    private static final int MSG_ON_ERROR = 2;
    private static final int MSG_ON_CARD_DETECTED = 3;

    /**
     * Created eagerly when the class loads, so the constructor, and with it the choice of looper,
     * runs on whichever thread first touches CardManager.
     */
    private static CardManager instance = new CardManager();

    private EventHandler handler;
    private CardCallback callback;
    /**
     * The same Binder object is passed to resetDevice and startSessionRaw on every call for the
     * life of the instance.
     */
    private IBinder token;
    private ArrayList<CardListener> listeners = new ArrayList<>();

    /**
     * An inner class, so code outside the manager needs a CardManager instance to construct one.
     */
    public class CardInfo extends AttributeBuilder {}

    public interface CardListener {
        void onInfo(CardManager manager, int type, int arg);
        void onError(CardManager manager, int error, int subError);
        void onCardDetected(CardManager manager, int card_type);
    }

    private CardManager() {
        Looper looper;
        // The calling thread's looper is preferred and the main looper is the fallback; if neither
        // exists, handler stays null and CardCallback drops every event.
        if ((looper = Looper.myLooper()) != null) {
            handler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new EventHandler(this, looper);
        } else {
            handler = null;
        }
        token = new Binder();
        callback = new CardCallback();
        try {
            // The callback is registered even before any listener exists, when the service is
            // available.
            ICardService service = getService();
            if (service != null) {
                service.registerCallback(callback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        PrinterUtils.init(TAG);
    }

    public static CardManager getInstance() {
        return instance;
    }

    /**
     * The service is looked up again on each call rather than cached, so a restarted service is
     * reached through its new binder.
     */
    private ICardService getService() {
        IBinder binder = ServiceManager.getService("com.pos.service.card");
        ICardService service = ICardService.Stub.asInterface(binder);
        return service;
    }

    /**
     * Every wrapper below keeps result at -1 when the remote call throws RemoteException, so -1
     * cannot be told apart from a service that itself returns -1.
     */
    public int sendRequest(byte[] data, ApduResponse rsp) {
        int result = -1;
        try {
            result = getService().sendRequestRaw(data, rsp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int transceive(byte[] data, int nSendCmd, ApduResponse callback_adpu_rsp, ApduResponse rsp) {
        int result = -1;
        try {
            // Arrays.copyOf cuts or pads the buffer to nSendCmd bytes: a 10-byte array with
            // nSendCmd 4 sends its first 4 bytes, and with nSendCmd 12 sends all 10 plus two zero
            // bytes. A negative count throws NegativeArraySizeException, which this catch does not
            // handle.
            data = Arrays.copyOf(data, nSendCmd);
            result = getService().transceiveRaw(data, callback_adpu_rsp, rsp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int transmit(int channel, int protocol, byte[] data, byte[] back) {
        int result = -1;
        try {
            result = getService().transmitRaw(channel, protocol, data, back);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null listener or one already in the list leaves the list unchanged.
     */
    public void registerListener(CardListener listener) {
        if (DEBUG)
            Logger.debug(TAG, "registerListener listener= " + listener);
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                // Only the newest listener is kept unless the policy allows several.
                if (!SecurityPolicy.getInstance().isMultiListenerAllowed()) {
                    listeners.clear();
                }
                listeners.add(listener);
                // The size is 1 both when the list was empty and when the policy just cleared it.
                // With several listeners forbidden, each new distinct listener therefore registers
                // the callback again; with several allowed, adding a second listener makes the
                // size 2 and skips registration.
                if (listeners.size() == 1) {
                    try {
                        getService().registerCallback(callback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Removing the last listener does not unregister the service callback. Later events still
     * reach the handler and are dispatched to an empty list.
     */
    public void unregisterListener(CardListener listener) {
        if (DEBUG)
            Logger.debug(TAG, "unregisterListener listener= " + listener);
        synchronized (listeners) {
            // Removing a listener that is absent, or null, is a no-op.
            listeners.remove(listener);
        }
    }

    public int writeData(int addr, byte[] value) {
        int result = -1;
        try {
            result = getService().writeDataRaw(addr, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int open(ApduResponse rsp) {
        int result = -1;
        try {
            result = getService().openDevice(rsp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int setCallback(int type, ApduResponse callback_adpu_rsp) {
        int result = -1;
        try {
            result = getService().setCallbackHandler(type, callback_adpu_rsp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int verify(byte[] data, ApduResponse callback_adpu_rsp) {
        int result = -1;
        try {
            result = getService().verifyRaw(data, callback_adpu_rsp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int control(int module, int nvalue, int nindex, int nlength) {
        int result = -1;
        try {
            result = getService().controlDevice(module, nvalue, nindex, nlength);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int execute(int command, byte[] data, ApduResponse callback_adpu_rsp) {
        int result = -1;
        try {
            result = getService().executeRaw(command, data, callback_adpu_rsp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int reset() {
        int result = -1;
        try {
            result = getService().resetDevice(token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only the values held in the CardInfo builder cross to the service; the object itself is not
     * sent.
     */
    public void sendData(CardInfo data) {
        try {
            getService().sendDataRaw(data.getValues());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int loadCards(List<CardEntry> caps) {
        int result = -1;
        try {
            result = getService().loadCardList(caps);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int stop() {
        int result = -1;
        try {
            result = getService().stopDevice();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int queryStatus(Bundle data) {
        int result = -1;
        try {
            result = getService().queryStatusRaw(data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int configure(Bundle data, int op) {
        int result = -1;
        try {
            result = getService().configureRaw(data, op);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int processParams(int request, Bundle params) {
        int result = -1;
        try {
            result = getService().processParamsRaw(request, params);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int startSession(int mode, Bundle ven_dev) {
        int result = -1;
        try {
            result = getService().startSessionRaw(mode, ven_dev, token);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a new CardInfo filled from the service, or null if the remote call throws.
     */
    public CardInfo getCardInfo() {
        CardInfo info = null;
        try {
            info = new CardInfo();
            info.setValues(getService().getCardInfoRaw());
        } catch (RemoteException e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

    public int setEventCallback(int type, CardEntry provider) {
        int result = -1;
        try {
            result = getService().setEventCallbackRaw(type, provider);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * These methods run on the binder thread that delivers the service's call. They only post a
     * message, so listeners always run on the handler's looper thread and never on a binder
     * thread.
     */
    private class CardCallback extends ICardCallback.Stub {

        @Override
        public void onInfo(int type, int arg) {
            if (handler != null) {
                // The two ints travel in arg1 and arg2, so no Message object payload is needed.
                handler.sendMessage(handler.obtainMessage(MSG_ON_INFO, type, arg));
            }
        }

        @Override
        public void onError(int error, int subError) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_ON_ERROR, error, subError));
            }
        }

        @Override
        public void onCardDetected(int cardType) {
            if (handler != null) {
                // arg2 is set to 0 and handleMessage never reads it for this event.
                handler.sendMessage(handler.obtainMessage(MSG_ON_CARD_DETECTED, cardType, 0));
            }
        }
    }

    /**
     * Keeps its own reference to the manager so it can pass it as the first argument of each
     * listener call.
     */
    private class EventHandler extends Handler {
        private CardManager manager;

        public EventHandler(CardManager manager, Looper looper) {
            super(looper);
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what picks which listener method to call; the cases differ only in that method
            // and its arguments.
            switch (msg.what) {
                case MSG_ON_INFO:
                    // The lock is held while listeners run, and it is reentrant. Dispatch runs over a
                    // copy, so a listener may remove itself from inside its callback. Other threads
                    // calling registerListener or unregisterListener wait until dispatch ends.
                    synchronized (listeners) {
                        for (CardListener listener : new ArrayList<>(listeners)) {
                            try {
                                if (DEBUG)
                                    Logger.debug(TAG, "onInfo" + "listener= " + listener);
                                listener.onInfo(manager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                Logger.error(TAG, "Listener for onInfo failed", e);
                            }
                        }
                    }
                    break;
                case MSG_ON_ERROR:
                    synchronized (listeners) {
                        for (CardListener listener : new ArrayList<>(listeners)) {
                            try {
                                if (DEBUG)
                                    Logger.debug(TAG, "onError" + " listener= " + listener);
                                listener.onError(manager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                Logger.error(TAG, "Listener for onError failed", e);
                            }
                        }
                    }
                    break;
                case MSG_ON_CARD_DETECTED:
                    synchronized (listeners) {
                        for (CardListener listener : new ArrayList<>(listeners)) {
                            try {
                                if (DEBUG)
                                    Logger.debug(TAG, "onCardDetected" + " listener= " + listener);
                                listener.onCardDetected(manager, msg.arg1);
                            } catch (Exception e) {
                                Logger.error(TAG, "Listener for onCardDetected failed", e);
                            }
                        }
                    }
                    break;
                // Unknown message codes are ignored.
                default:
                    break;
            }
        }
    }
}
