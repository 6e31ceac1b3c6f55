/*
 * getInstance creates the one holder on its first call, and every later caller reads and replaces
 * the same callback and flag, so a new setCallback replaces the previous listener for everyone.
 */
package app.paytm;

/*
    Singleton holding the payment callback and whether
    a payment is in progress.
 */
public class PaytmCallbackHolder {
    private boolean inProgress = false;
    private PaytmCallback callback = null;
    private static PaytmCallbackHolder instance = null;

    /**
     * Synchronizing the null check and the creation means concurrent first calls still share one
     * instance.
     */
    static public synchronized PaytmCallbackHolder getInstance() {
        if(instance == null) {
            instance = new PaytmCallbackHolder();
        }
        return instance;
    }

    private PaytmCallbackHolder() {
    }

    public PaytmCallback getCallback() {
        return this.callback;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setCallback(PaytmCallback inCallback) {
        this.callback = inCallback;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }
}
