/*
 * A single process-wide instance, made on the first getInstance call, holds the shared records.
 * The device bridges read and write its public fields directly, with no locking beyond that
 * creation. The transaction record is one TransState reached under three names, and the
 * constructor fills every params slot with an empty Param.
 */
package beldelio;

import android.content.Context;
import android.os.Build;

import model.TransParams;

/**
 * State the device bridges share: the app's verify data, the running transaction, the last print
 * job and the PIN pad settings.
 */
public class ComService {
    /**
     * Created lazily by getInstance, never in a static initializer.
     */
    private static ComService instance;

    public final VerifyData verifyData = new VerifyData();
    public final AppInfo appInfo = new AppInfo();
    public final PrintRecord printRecord = new PrintRecord();
    public final Merchant merchant = new Merchant();
    public final TransInfo transInfo = new TransInfo();
    /**
     * The transaction being run: the bridge sets its type and amount as systemInfo, card
     * detection reads them and stores the card as pbocProcess, and PIN entry reads the card as
     * cardInfo. One object under the three names.
     */
    public final TransState pbocProcess = new TransState();
    /**
     * These are the same object as pbocProcess, so a write through any of the three names is seen
     * through the others.
     */
    public final TransState systemInfo = pbocProcess;
    public final TransState cardInfo = pbocProcess;
    /** EMV data elements kept between steps, by index. */
    public final Param[] params = new Param[64];

    /** 258 magnetic stripe, 259 contact chip, 260 contactless, as detected. */
    public int cardType;
    /** Seconds to wait for a card. */
    public int searchTimeout;
    public long scanTimeout;
    public boolean qpbocSupported;
    public boolean specifiedAccount;
    public boolean nonSpecifiedAccount;
    public String spVersion;
    /**
     * Set from Build.MODEL here, and set again by init.
     */
    public String deviceModel = Build.MODEL;
    public int theme;

    /**
     * Starts at 1, the fixed key layout, until setPinpadMode changes it.
     */
    private int pinpadMode = 1;
    private boolean sdkReady;
    private boolean driverReady;

    private ComService() {
        // Each slot gets its own Param, so callers can set exists and value without first creating
        // the slot.
        for (int i = 0; i < params.length; i++) {
            params[i] = new Param();
        }
    }

    /**
     * synchronized so that two threads calling it for the first time still get one instance.
     */
    public static synchronized ComService getInstance() {
        if (instance == null) {
            instance = new ComService();
        }
        return instance;
    }

    /**
     * Records only the package name and the device model, and can be called more than once.
     */
    public void init(Context context) {
        appInfo.packageName = context.getPackageName();
        deviceModel = Build.MODEL;
    }

    /** 0: keys shown shuffled, 1: fixed layout. */
    public int getPinpadMode() {
        return pinpadMode;
    }

    public void setPinpadMode(int mode) {
        pinpadMode = mode;
    }

    public boolean isSdkReady() {
        return sdkReady;
    }

    public boolean isDriverReady() {
        return driverReady;
    }

    public static class VerifyData {
        public String sdkVersion;
        public String appVersion;
        public String appName;
        public String packageName;
        public String mainVersion;

        @Override
        public String toString() {
            // Fields that were never set print as "null".
            return "sdk=" + sdkVersion + ", app=" + appName + " " + appVersion + " (" + packageName + "), firmware=" + mainVersion;
        }
    }

    public static class AppInfo {
        public String packageName;
    }

    public static class PrintRecord {
        public String text = "";

        public String serialize() {
            // The length prefix lets the reader split off the text: "abc" gives print##3##abc,
            // counting chars rather than bytes.
            return "print##" + text.length() + "##" + text;
        }
    }

    public static class Merchant {
        private String merchantId;
        private String merchantName;
        private String terminalId;

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }

        public void setMerchantName(String merchantName) {
            this.merchantName = merchantName;
        }

        public void setTerminalId(String terminalId) {
            this.terminalId = terminalId;
        }
    }

    public static class TransInfo {
        public String amountText;
        public String traceNo;
        public String cardMode;
        public String magData;

        /**
         * After a reset, getRecord prints "null" for all four fields.
         */
        public void reset() {
            amountText = null;
            traceNo = null;
            cardMode = null;
            magData = null;
        }

        public String getRecord() {
            return "trace=" + traceNo + ", amount=" + amountText + ", card=" + cardMode + ", mag=" + magData;
        }
    }

    /** Which card interfaces a transaction may use; none set means all of them. */
    public static class CardConfig {
        private boolean magCardUsed;
        private boolean icCardUsed;
        private boolean rfCardUsed;

        public boolean isMagCardUsed() {
            return magCardUsed;
        }

        public boolean isICCardUsed() {
            return icCardUsed;
        }

        public boolean isRFCardUsed() {
            return rfCardUsed;
        }
    }

    public static class TransState {
        private int transType;
        private String amount;
        private TransParams transParams;
        private boolean ecEnabled;
        private String cardNo;
        private int readState;
        private boolean transAttrPreset;
        /**
         * There is one CardConfig per TransState and it is never replaced, so all three
         * transaction names return the same object.
         */
        private final CardConfig cardConfig = new CardConfig();

        public int getTransType() {
            return transType;
        }

        public void setTransType(int transType) {
            this.transType = transType;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setTransParams(TransParams transParams) {
            this.transParams = transParams;
        }

        public void setEcEnabled(boolean ecEnabled) {
            this.ecEnabled = ecEnabled;
        }

        public String getCardNo() {
            return cardNo;
        }

        public void setCardNo(String cardNo) {
            this.cardNo = cardNo;
        }

        public void setReadState(int readState) {
            this.readState = readState;
        }

        public CardConfig getCardConfig() {
            return cardConfig;
        }

        public boolean isTransAttrPreset() {
            return transAttrPreset;
        }
    }

    public static class Param {
        /**
         * A new Param has exists false, value null and length 0.
         */
        public boolean exists;
        public byte[] value;
        public int length;
    }
}
