/*
 * Routes numbered result codes 0 to 11 from the card flow to one ResultListener, with one callback
 * per code. Each case casts data and extra to the types its callback takes. notifyWithCode and
 * notifyWithData pass null for the arguments they omit. A missing listener or an out-of-range code
 * is logged and dropped. A RemoteException from a callback is printed and not passed on.
 */
package app.pboc;

import android.content.Intent;
import android.os.RemoteException;

import java.util.List;

import callback.ResultListener;
import logging.Logger;
import beldelio.CommandBuilder;

public class ResultNotifier {
    /**
     * Holds a single listener; setListener replaces it, and while it is null every notification is
     * dropped.
     */
    private ResultListener listener = null;
    private static ResultNotifier instance;

    static public ResultNotifier getInstance() {
        if (instance == null) {
            instance = new ResultNotifier();
        }

        return instance;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void notifyWithCode(int code) {
        notifyResult(code, null, null);
    }

    public void notifyWithData(int code, Object data) {
        notifyResult(code, data, null);
    }

    public void notifyResult(int code, Object data, Object extra) {
        Logger.info(ResultNotifier.class, "notifyResult:type = " + code);
        // The field is read once, so the null check and the callback use the same listener.
        ResultListener current = this.listener;
        if (current == null) {
            Logger.error(ResultNotifier.class, new Exception("notifyResult 回调监听为空，报错"));
            return;
        }

        // Only 0 to 11 are accepted; for example 12 or -1 is logged as an error and ignored.
        if (code > 11 || code < 0) {
            Logger.error(ResultNotifier.class, new Exception("notifyResult type错误，报错"));
            return;
        }

        // Only RemoteException is caught, so data of the wrong type for a code makes the cast
        // throw to the caller.
        switch (code) {
            case 0:
                try {
                    // Codes 0, 1 and 8 call CommandBuilder.prepare before their callback; the
                    // other codes do not.
                    CommandBuilder.prepare();
                    current.onEmvError((Intent) data);
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    CommandBuilder.prepare();
                    // Code 1 expects an Integer card type in data and an Intent in extra.
                    current.onCardDetect((Integer) data, (Intent) extra);
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;

            case 2:
                try {
                    current.onListenFinish();
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                try {
                    // This cast is unchecked; the list elements are cast to String only when the
                    // listener reads them.
                    current.onGetAID((List<String>) data);
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    // Code 4 takes two Strings, in data and extra.
                    current.onGetCardConfirmData((String) data, (String) extra);
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    // The simple contactless path in EmvCardDetector sends its SimpleFlowResult
                    // intent with this code.
                    current.onRequestOnlineProcess((Intent) data);
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    // Code 6 expects a Boolean in data and an Integer in extra.
                    current.onGetEcBalance((Boolean) data, (Integer) extra);
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    current.onSecReadDataFull((Intent) data);
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    CommandBuilder.prepare();
                    // Like code 1, this takes an Integer in data and an Intent in extra.
                    current.onSendOutCardRequest((Integer) data, (Intent) extra);
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 9:
                try {
                    // Like code 2, this takes no data.
                    current.onSendOutCardOver();
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 10:
                try {
                    current.onTransInfoReturn((Intent) data);
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 11:
                try {
                    // Code 11 is the highest accepted value; after its catch, control falls into
                    // the empty default and returns.
                    current.onWriteCardStatus((Intent) data);
                    return;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            default:
        }
    }

}
