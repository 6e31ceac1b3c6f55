/*
 * Exposes a card reader to WebView JavaScript: each method annotated @JavascriptInterface wraps
 * one or a few calls on the shared CardManager and RfConfig singletons. A full open runs
 * removeCard to detach the listener and reset, startSession with a slot or mode bundle, then
 * configure to start detection; a select or transmit method then talks to the card. The
 * NotCloseOtherCard variants skip the first two steps, except the asynchronous M1 one, which keeps
 * startSession. Overloads taking a timeout and a CardDetectCallback register detectListener and
 * report through the stored callback, while the overloads without arguments detect with timeout 0
 * and return configure's code. Two RF register values read from the device configuration at
 * construction are written back after detection, so a temporary change such as the zeroing for ID
 * cards does not persist.
 */
package app.device;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import java.util.List;

import common.ApduResponse;
import apdu.TlvReader;
import callback.ApduTransmitCallback;
import callback.CardDetectCallback;
import callback.CardResultCallback;
import logging.Logger;
import beldelio.CommandBuilder;
import beldelio.HexUtil;
import pos.card.CardEntry;
import pos.card.CardManager;
import result.ApduResult;
import hardware.RfConfig;

/**
 * One pending detection per instance: callback and detectListener are single fields, so a second
 * asynchronous open replaces the callback that the first one would have reported to.
 */
public class CardBridge {
    /**
     * Label for the last opened or selected card kind. In this class it is read only by the
     * transmit methods' log lines, so changing it does not change what is sent to the card.
     */
    private String cardType = "";
    /**
     * Obtained once; every method here drives this same CardManager instance.
     */
    private CardManager reader = CardManager.getInstance();
    private RfConfig rfConfig = RfConfig.getInstance();
    /**
     * Set by each asynchronous open and read by detectListener. It is null until the first such
     * open and is not cleared after a result is delivered.
     */
    private CardDetectCallback callback = null;
    /**
     * Written and read only by isCardInster.
     */
    private boolean cardPresent = false;
    /**
     * Never reassigned in this class, so every startSession(openMode, ...) call passes 3, the same
     * value isCardInster writes as a literal.
     */
    private int openMode = 3;

    /**
     * Defaults, 0xf8 being 248, kept when the configuration cannot be read or has no matching
     * pair. The constructor may overwrite them. openIDCardAndDetect zeroes the hardware registers
     * for a while but leaves these fields alone, so they remain the values to restore.
     */
    private int rfRegisterA = 0xf8; //读RF寄存器A 默认值
    private int rfRegisterB = 0xf8; //读RF寄存器B 默认值

    /**
     * Reads the device RF configuration once and extracts the two register values into rfRegisterA
     * and rfRegisterB. Any exception during the read or the parse is swallowed, so construction
     * never fails because of the configuration.
     */
    public CardBridge(Context context) {
        try {
            ApduResponse response = new ApduResponse();
            int ret = rfConfig.readConfig(null, response);
            Logger.debug(CardBridge.class, "ret = " + ret);
            String genRsp = HexUtil.toHexString(response.data, response.length);
            Logger.debug(CardBridge.class, "genRsp = " + genRsp);
            // Only a zero return with non-null data is parsed; any other return keeps both
            // defaults.
            if (ret == 0 && response.data != null) {
                // Two levels of TLV: each top-level entry's value is parsed again as a TLV list.
                // Inside those inner lists only tags 0x3D and 0x3E are examined, and every other
                // inner tag is passed over by the next() call at the end of the loop.
                TlvReader tlvReader = new TlvReader(response.data);
                while (tlvReader.hasNext()) {
                    TlvReader innerReader = new TlvReader(tlvReader.getValue());

                    while (innerReader.hasNext()) {
                        int tag = innerReader.getTag();
                        if (tag == 0x3D || tag == 0x3E) {
                            byte[] value = innerReader.getValue();
                            if (tag == 0x3D) {
                                // The value is a list of two-byte pairs. A pair whose first byte
                                // is 0x27 gives the register value, and a later matching pair
                                // overrides an earlier one. Example: value {0x10, 0x05, 0x27,
                                // 0xA0} sets rfRegisterA to 0xA0 (160). If the value has an odd
                                // length and its last byte is 0x27, value[j + 1] throws, and the
                                // catch below keeps whatever was already read.
                                for (int j = 0; j < value.length; j += 2) {
                                    if ((value[j] & 0xFF) == 0x27) {
                                        rfRegisterA = value[j + 1] & 0xFF;
                                        Logger.debug(CardBridge.class, "DefaultRfRegisterA " + rfRegisterA);
                                    }
                                }
                            } else if (tag == 0x3E) {
                                // Same pair scan as for tag 0x3D, feeding rfRegisterB: the last
                                // pair whose first byte is 0x27 wins, and a value without such a
                                // pair leaves the field untouched.
                                for (int j = 0; j < value.length; j += 2) {
                                    if ((value[j] & 0xFF) == 0x27) {
                                        rfRegisterB = value[j + 1] & 0xFF;
                                        Logger.debug(CardBridge.class, "DefaultRfRegisterB " + rfRegisterB);
                                    }
                                }
                            }
                        }
                        innerReader.next();
                    }

                    tlvReader.next();
                }
            }
        } catch (Exception ex) {
            // Values assigned before the exception are kept, so one register can end up parsed and
            // the other still at its default.
            Logger.debug(CardBridge.class, "RF寄存器获取异常，使用默认值");
        }
    }



    /**
     * Synchronous presence check on slot 0: it resets, opens a session with mode 3 and runs
     * configure with timeout 0. Unlike the other openers it treats any configure result of 1 or
     * more as a present card, so rc 2 gives true while rc 0 or a negative code gives false. It
     * does not rewrite the RF registers afterwards.
     */
    @JavascriptInterface
    public boolean isCardInster() {
        Logger.info(CardBridge.class, "isCardInster");
        removeCard();

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("icccard-slot", 0);
        int rc = reader.startSession(3, stateListenerParam);
        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "cpu";

        if (rc >= 1) {
            cardPresent = true;
        } else {
            cardPresent = false;
        }

        return cardPresent;
    }

    /**
     * Synchronous open on slot 0 with the contactless mode string "a,b,m" and timeout 0. The
     * configure code is returned unchanged, whereas the asynchronous overloads keep their listener
     * only when that code is 0. The RF registers are rewritten with the stored values after
     * configure, whatever its result.
     */
    @JavascriptInterface
    public int openCPUAndDetect() {
        Logger.info(CardBridge.class, "openCPUAndDetect2");
        removeCard();

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("icccard-slot", 0);
        int rc = reader.startSession(openMode, stateListenerParam);
        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        // picccard-mode is put as a String here but as an int in isCardInster and the PSAM
        // openers, so the same key carries both types depending on the method.
        cariierOption.putString("picccard-mode", "a,b,m");
        rc = reader.configure(cariierOption, 0);
        setRFRegister(rfRegisterA,rfRegisterB);
        return rc;
    }

    /**
     * Calls processParams with index 0 and an empty bundle. On a zero return cardType becomes
     * "cpu"; otherwise cardType keeps its previous value and false is returned. The select methods
     * differ only in this index, 0 to 4, and, for the two 38400 variants, an extra
     * icccard-baudrate entry.
     */
    @JavascriptInterface
    public boolean selectCpu() {
        Logger.info(CardBridge.class, "selectCpu");
        Bundle options = new Bundle();
        int ret = reader.processParams(0, options);
        if (ret != 0) {
            return false;
        }
        cardType = "cpu";
        return true;
    }

    /**
     * The caller's ApduResponse goes to reader.open and the int it returns comes back unchanged;
     * no field of this class changes.
     */
    @JavascriptInterface
    public int getIdCardInfo(ApduResponse apduResponse) {
        return reader.open(apduResponse);
    }

    /**
     * Asynchronous open on slot 0. The listener is registered and the callback stored before
     * startSession, so both are in place by the time configure begins detection. If configure
     * returns nonzero, the listener is removed again and nothing is reported to detectCallback for
     * that attempt.
     */
    @JavascriptInterface
    public void openCPUAndDetect(int detectTimeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openCPUAndDetect");
        removeCard();
        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("icccard-slot", 0);


        int rc = reader.startSession(openMode, stateListenerParam);

        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putString("picccard-mode", "a,b,m");
        // detectTimeout is passed straight to configure, where the synchronous overloads pass 0.
        rc = reader.configure(cariierOption, detectTimeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "cpu";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Same flow as the asynchronous openCPUAndDetect, but with session mode 7, no slot entry and
     * no reset-after-detect option; its log tag reads openCPUAndDetect, so log lines from the two
     * cannot be told apart by tag.
     */
    @JavascriptInterface
    public void openAllAndDetect(int detectTimeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openCPUAndDetect");
        removeCard();
        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle stateListenerParam = new Bundle();
        int rc = reader.startSession(7, stateListenerParam);
        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putString("picccard-mode", "a,b,m");
        rc = reader.configure(cariierOption, detectTimeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "cpu";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Single listener shared by every asynchronous open. Both outcome handlers rewrite the stored
     * RF registers, unregister the listener and only then report through callback, so the first
     * outcome ends the registration; onInfo only logs and leaves it registered.
     */
    private CardManager.CardListener detectListener = new CardManager.CardListener() {
        @Override
        public void onCardDetected(CardManager reader, int cardType) {

            // Restores the configured register values, which matters after openIDCardAndDetect set
            // both to zero for the wait.
            setRFRegister(rfRegisterA,rfRegisterB);

            Logger.info(CardBridge.class, "onCardDetected =  " + cardType);

            // Unregistering before calling out means a callback that starts a new asynchronous
            // open can register the listener again without that fresh registration being removed
            // by this handler afterwards.
            CardBridge.this.reader.unregisterListener(detectListener);

            Logger.info(CardBridge.class, "返回寻卡结果");
            // callback is the one stored by the most recent asynchronous open; cardType here is
            // the handler's int parameter, which shadows the String field of the same name.
            callback.onCardDetected(cardType);
        }

        @Override
        public void onInfo(CardManager reader, int info, int status_word) {
            // Informational events are only logged; the listener stays registered and nothing
            // reaches the callback.
            Logger.info(CardBridge.class, "onInfo =  " + info + " " + status_word);
        }

        @Override
        public void onError(CardManager reader, int error, int detail) {

            // Registers are restored on failure too, so a timed-out ID-card detection does not
            // leave them at zero.
            setRFRegister(rfRegisterA,rfRegisterB);

            Logger.info(CardBridge.class, "onError =  " + error + " " + detail);

            CardBridge.this.reader.unregisterListener(detectListener);
            // error 1 means the detection timed out
            if (error == 1) {
                callback.onError(error, "寻卡超时");
            } else {
                // Every other error code is reported with the generic detection-error message;
                // detail appears only in the log.
                callback.onError(error, "寻卡出错");
            }
        }
    };

    /**
     * 射频寄存器配置
     * @param register61
     * @param register62
     */
    @JavascriptInterface
    public void setRFRegister(int register61,int register62){
            // Writes register61 under tag 0x3D and register62 under tag 0x3E, both with sub-key
            // 0x27, the same tags and pair key the constructor reads. Because it is exposed to
            // JavaScript, page code can set other values, but the next synchronous open or
            // detection outcome writes the stored fields back over them.
            rfConfig.setRegister(0x3D, 0x27, register61);
            rfConfig.setRegister(0x3E, 0x27, register62);
    }

    /**
     * Delegates to reader.loadCards with the caller's list and returns its code unchanged.
     */
    @JavascriptInterface
    public int getCardInfoList(List<CardEntry> list) {
        return reader.loadCards(list);
    }

    /**
     * Delegates to reader.setEventCallback with the index and the caller's CardEntry; the code is
     * returned unchanged.
     */
    @JavascriptInterface
    public int getCardInfo(int index, CardEntry cardInfo) {
        return reader.setEventCallback(index, cardInfo);
    }

    /**
     * Calls reader.stop, not reader.reset; removeCard is the method that calls reset and also
     * detaches the listener.
     */
    @JavascriptInterface
    public int resetCard() {
        return reader.stop();
    }

    /**
     * Sends the whole request through transceive, which receives two response objects. On code 0
     * both are wrapped in an ApduResult; on any other code null is returned, so callers must check
     * for null. apduRequest must be non-null, since its length is read to build the call.
     */
    @JavascriptInterface
    public ApduResult transmitApduToCard(byte[] apduRequest) {
        ApduResponse normalResp = new ApduResponse();
        ApduResponse magResp = new ApduResponse();
        Logger.info(CardBridge.class, ">>>>  apdu with " + cardType);
        int rc = reader.transceive(apduRequest, apduRequest.length, normalResp, magResp);
        Logger.info(CardBridge.class, "transmitApduToCard = " + rc);

        if (rc == 0) {
            return new ApduResult(normalResp, magResp);
        }

        return null;
    }

    /**
     * Callback form of the same exchange. The callback runs on the caller's thread before this
     * method returns, and on success it gets the first response whole but only the data array of
     * the second.
     */
    @JavascriptInterface
    public void transmitApduToCard(byte[] apduRequest, final ApduTransmitCallback apduCallback) {
        ApduResponse normalResp = new ApduResponse();
        ApduResponse magResp = new ApduResponse();
        Logger.info(CardBridge.class, ">>>>  apdu with " + cardType);
        int rc = reader.transceive(apduRequest, apduRequest.length, normalResp, magResp);
        Logger.info(CardBridge.class, "transmitApduToCard = " + rc);

        if (rc == 0) {
            apduCallback.onSuccess(normalResp, magResp.data);
        } else {
            apduCallback.onFailure();
        }
    }

    /**
     * Uses reader.verify instead of transceive, with a single response object that is returned on
     * code 0; any other code gives null.
     */
    @JavascriptInterface
    public ApduResponse transmitApduToIdCard(byte[] apduRequest) {
        ApduResponse normalResp = new ApduResponse();
        Logger.info(CardBridge.class, ">>>>  apdu with " + cardType);
        int rc = reader.verify(apduRequest, normalResp);
        Logger.info(CardBridge.class, "transmitApduToCard = " + rc);

        if (rc == 0) {
            return normalResp;
        }

        return null;
    }

    /**
     * Callback form of the verify exchange; onSuccess always gets null as its second argument
     * here.
     */
    @JavascriptInterface
    public void transmitApduToIdCard(byte[] apduRequest, final ApduTransmitCallback apduCallback) {
        ApduResponse normalResp = new ApduResponse();
        Logger.info(CardBridge.class, ">>>>  apdu with " + cardType);
        int rc = reader.verify(apduRequest, normalResp);
        Logger.info(CardBridge.class, "transmitApduToCard = " + rc);

        if (rc == 0) {
            apduCallback.onSuccess(normalResp, null);
        } else {
            apduCallback.onFailure();
        }
    }

    /**
     * Raw request path through reader.sendRequest; the 4442 helpers below build their TLV commands
     * and send them through this same call.
     */
    @JavascriptInterface
    public ApduResponse transmitApduToMemoryCard(byte[] apduRequest) {
        ApduResponse normalResp = new ApduResponse();
        Logger.info(CardBridge.class, ">>>>  apdu with " + cardType);
        int rc = reader.sendRequest(apduRequest, normalResp);
        Logger.info(CardBridge.class, "transmitApduToMemoryCard = " + rc);

        if (rc == 0) {
            return normalResp;
        }

        return null;
    }

    /**
     * Callback form of sendRequest; as with the ID-card path, onSuccess gets null as its second
     * argument.
     */
    @JavascriptInterface
    public void transmitApduToMemoryCard(byte[] apduRequest, final ApduTransmitCallback apduCallback) {
        ApduResponse normalResp = new ApduResponse();
        Logger.info(CardBridge.class, ">>>>  apdu with " + cardType);
        int rc = reader.sendRequest(apduRequest, normalResp);
        Logger.info(CardBridge.class, "transmitApduToMemoryCard = " + rc);

        if (rc == 0) {
            apduCallback.onSuccess(normalResp, null);
        } else {
            apduCallback.onFailure();
        }
    }

    /**
     * Asynchronous ID-card open: a session with an empty bundle, then configure with picccard-mode
     * 1 as an int. On a nonzero configure result it both unregisters and restores the registers
     * itself, because the listener has been removed and can no longer do it.
     */
    @JavascriptInterface
    public void openIDCardAndDetect(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openIDCardAndDetect");
        removeCard();
        // The registers are zeroed before the session opens and stay zeroed through the
        // asynchronous wait. Only the listener's onCardDetected or onError, or a failed
        // configure, writes the stored values back.
        setRFRegister(0x00,0x00);

        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle stateListenerParam = new Bundle();

        int rc = reader.startSession(openMode, stateListenerParam);

        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("picccard-mode", 1);
        rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "cpu";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
            setRFRegister(rfRegisterA,rfRegisterB);
        }
    }

    /**
     * Synchronous ID-card open: the registers are zero only between the two setRFRegister calls,
     * that is during startSession and configure with timeout 0, and are restored whatever
     * configure returns.
     */
    @JavascriptInterface
    public int openIDCardAndDetect() {
        Logger.info(CardBridge.class, "openIDCardAndDetect");
        removeCard();
        setRFRegister(0x00,0x00);

        Bundle stateListenerParam = new Bundle();

        int rc = reader.startSession(openMode, stateListenerParam);

        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("picccard-mode", 1);
        rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "cpu";

        setRFRegister(rfRegisterA,rfRegisterB);

        return rc;
    }

    /**
     * Skips removeCard and startSession and runs only configure, with picccard-mode 0 as an int,
     * on whatever session the reader has; it returns configure's code after restoring the
     * registers.
     */
    @JavascriptInterface
    public int openPiccAndDetectNotCloseOtherCard() {
        Logger.info(CardBridge.class, "openPiccAndDetectNotCloseOtherCard");
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("picccard-mode", 0);
        int rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "cpu";
        setRFRegister(rfRegisterA,rfRegisterB);
        return rc;
    }

    /**
     * Asynchronous form with no reset and no new session: the listener is registered, the callback
     * stored and configure started with the given timeout.
     */
    @JavascriptInterface
    public void openPiccAndDetectNotCloseOtherCard(int detectTimeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openPiccAndDetectNotCloseOtherCard");

        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle cariierOption = new Bundle();
        cariierOption.putInt("picccard-mode", 0);
        int rc = reader.configure(cariierOption, detectTimeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "cpu";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * The options carry only icccard-reset-after-detect, with no picccard-mode entry, unlike the
     * PSAM NotCloseOtherCard variants, which send both.
     */
    @JavascriptInterface
    public int openIccAndDetectNotCloseOtherCard() {
        Logger.info(CardBridge.class, "openIccAndDetectNotCloseOtherCard");
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        int rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "cpu";
        setRFRegister(rfRegisterA,rfRegisterB);
        return rc;
    }

    /**
     * Asynchronous form of the ICC configure-only detection; a nonzero configure code removes the
     * listener and nothing is reported.
     */
    @JavascriptInterface
    public void openIccAndDetectNotCloseOtherCard(int detectTimeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openIccAndDetectNotCloseOtherCard");

        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        int rc = reader.configure(cariierOption, detectTimeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "cpu";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Session mode 6 with magcard-fetch-data-type 1, then configure with picccard-mode 109 and
     * timeout 0; cardType becomes "M1mag" and the registers are restored before returning.
     */
    @JavascriptInterface
    public int openM1_MagAndDetect() {
        Logger.info(CardBridge.class, "openM1_MagAndDetect");
        removeCard();

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("magcard-fetch-data-type", 1);
        int rc = reader.startSession(6, stateListenerParam);

        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("picccard-mode", 109);
        rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "M1mag";

        setRFRegister(rfRegisterA,rfRegisterB);

        return rc;
    }

    /**
     * Asynchronous form of the same session and options, with the timeout handed to configure and
     * the result delivered through detectListener.
     */
    @JavascriptInterface
    public void openM1_MagAndDetect(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openM1_MagAndDetect");
        removeCard();

        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("magcard-fetch-data-type", 1);
        int rc = reader.startSession(6, stateListenerParam);

        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("picccard-mode", 109);
        rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "M1mag";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Only configure with picccard-mode 109. The options match openM1AndDetectNotCloseOtherCard
     * except that the latter also sends icccard-reset-after-detect and labels the type "M1".
     */
    @JavascriptInterface
    public int openM1_MagAndDetectNotCloseOtherCard() {
        Logger.info(CardBridge.class, "openM1_MagAndDetectNotCloseOtherCard");

        Bundle cariierOption = new Bundle();
        cariierOption.putInt("picccard-mode", 109);
        int rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "M1mag";

        setRFRegister(rfRegisterA,rfRegisterB);

        return rc;
    }

    /**
     * Asynchronous configure-only M1 and magnetic detection; no session is started and no reset is
     * done.
     */
    @JavascriptInterface
    public void openM1_MagAndDetectNotCloseOtherCard(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openM1_MagAndDetectNotCloseOtherCard");

        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle cariierOption = new Bundle();
        cariierOption.putInt("picccard-mode", 109);
        int rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "M1mag";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Configure-only M1 detection with timeout 0, sending picccard-mode 109 together with
     * icccard-reset-after-detect 0.
     */
    @JavascriptInterface
    public int openM1AndDetectNotCloseOtherCard() {
        Logger.info(CardBridge.class, "openM1AndDetectNotCloseOtherCard");

        Bundle cariierOption = new Bundle();
        cariierOption.putInt("picccard-mode", 109);
        cariierOption.putInt("icccard-reset-after-detect", 0);
        int rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "M1";
        setRFRegister(rfRegisterA,rfRegisterB);
        return rc;
    }

    /**
     * Unlike the other NotCloseOtherCard variants, this asynchronous one calls startSession,
     * though still without removeCard first; the startSession code is overwritten by configure's
     * before it is logged.
     */
    @JavascriptInterface
    public void openM1AndDetectNotCloseOtherCard(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openM1AndDetectNotCloseOtherCard");

        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle stateListenerParam = new Bundle();
        int rc = reader.startSession(openMode, stateListenerParam);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("picccard-mode", 109);
        rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "M1";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * startSession is given null here instead of a bundle. The bundle created above is filled
     * afterwards and used only as the configure options.
     */
    @JavascriptInterface
    public int openM1AndDetect() {
        Logger.info(CardBridge.class, "openM1AndDetect");
        removeCard();

        Bundle stateListenerParam = new Bundle();

        int rc = reader.startSession(openMode, null);

        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        stateListenerParam.putInt("picccard-mode", 109);

        rc = reader.configure(stateListenerParam, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "M1";

        setRFRegister(rfRegisterA,rfRegisterB);

        return rc;
    }

    /**
     * The same bundle is passed to startSession while still empty and then, with picccard-mode 109
     * added, to configure.
     */
    @JavascriptInterface
    public void openM1AndDetect(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openM1AndDetect");
        removeCard();

        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle stateListenerParam = new Bundle();

        int rc = reader.startSession(openMode, stateListenerParam);

        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        stateListenerParam.putInt("picccard-mode", 109);
        rc = reader.configure(stateListenerParam, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "M1";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Index 3 in processParams; on success the label becomes "cpupicc".
     */
    @JavascriptInterface
    public boolean selectPicc() {
        Logger.info(CardBridge.class, "selectPicc");
        Bundle options = new Bundle();
        int ret = reader.processParams(3, options);
        if (ret != 0) {
            return false;
        }
        cardType = "cpupicc";
        return true;
    }

    /**
     * Index 1 with an empty bundle; on success the label becomes "psam1", the same label the
     * slot-1 PSAM openers set.
     */
    @JavascriptInterface
    public boolean selectPsam() {
        Logger.info(CardBridge.class, "selectPsam");
        Bundle options = new Bundle();
        int ret = reader.processParams(1, options);
        if (ret != 0) {
            return false;
        }
        cardType = "psam1";
        return true;
    }

    /**
     * Index 2 with an empty bundle; on success the label becomes "psam2".
     */
    @JavascriptInterface
    public boolean selectPsam2() {
        Logger.info(CardBridge.class, "selectPsam2");
        Bundle options = new Bundle();
        int ret = reader.processParams(2, options);
        if (ret != 0) {
            return false;
        }
        cardType = "psam2";
        return true;
    }

    /**
     * Index 2 with icccard-baudrate 19 in the bundle; on success the label becomes "psam238400",
     * which is what the transmit log lines then show.
     */
    @JavascriptInterface
    public boolean selectPsam2By38400() {
        Logger.info(CardBridge.class, "selectPsam2By38400");
        Bundle options = new Bundle();
        options.putInt("icccard-baudrate", 19);
        int ret = reader.processParams(2, options);
        if (ret != 0) {
            return false;
        }
        cardType = "psam238400";
        return true;
    }

    /**
     * Index 1 with icccard-baudrate 19; on success the label becomes "psam138400".
     */
    @JavascriptInterface
    public boolean selectPsamBy38400() {
        Logger.info(CardBridge.class, "selectPsamBy38400");
        Bundle options = new Bundle();
        options.putInt("icccard-baudrate", 19);
        int ret = reader.processParams(1, options);
        if (ret != 0) {
            return false;
        }
        cardType = "psam138400";
        return true;
    }

    /**
     * Index 4 with an empty bundle; on success the label becomes "mag".
     */
    @JavascriptInterface
    public boolean selectMag() {
        Logger.info(CardBridge.class, "selectMag");
        Bundle options = new Bundle();
        int ret = reader.processParams(4, options);
        if (ret != 0) {
            return false;
        }
        cardType = "mag";
        return true;
    }

    /**
     * Returns whatever reader.getCardInfo() returns, without wrapping it.
     */
    @JavascriptInterface
    public CardManager.CardInfo getParams() {
        return reader.getCardInfo();
    }

    /**
     * Hands the object to reader.sendData; the caller gets nothing back.
     */
    @JavascriptInterface
    public void setParams(CardManager.CardInfo params) {
        reader.sendData(params);
    }

    /**
     * Detaches detectListener before reset, so the listener is no longer registered when reset
     * runs, and returns reset's code. Every opener that is not a NotCloseOtherCard variant calls
     * this first.
     */
    @JavascriptInterface
    public int removeCard() {
        reader.unregisterListener(detectListener);
        return reader.reset();
    }

    /**
     * icccard-slot 1 in the session bundle; the CPU opens use slot 0 and the PSAM2 opens slot 2.
     * The configure options send picccard-mode 0 and icccard-reset-after-detect 0.
     */
    @JavascriptInterface
    public void openPsamAndDetect(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openPsamAndDetect");
        removeCard();
        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("icccard-slot", 1);
        int rc = reader.startSession(openMode, stateListenerParam);
        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam1";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Synchronous slot-1 PSAM open with timeout 0; the registers are restored and configure's code
     * is returned.
     */
    @JavascriptInterface
    public int openPsamAndDetect() {
        Logger.info(CardBridge.class, "openPsamAndDetect");
        removeCard();

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("icccard-slot", 1);
        int rc = reader.startSession(openMode, stateListenerParam);
        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam1";
        setRFRegister(rfRegisterA,rfRegisterB);
        return rc;
    }

    /**
     * The same configure options as openPsamAndDetect, but no slot is sent, because startSession
     * is skipped.
     */
    @JavascriptInterface
    public int openPsamAndDetectNotCloseOtherCard() {
        Logger.info(CardBridge.class, "openPsamAndDetectNotCloseOtherCard");
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        int rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam1";
        setRFRegister(rfRegisterA,rfRegisterB);
        return rc;
    }

    /**
     * Asynchronous slot-1 PSAM configure only, without a reset or a new session.
     */
    @JavascriptInterface
    public void openPsamAndDetectNotCloseOtherCard(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openPsamAndDetectNotCloseOtherCard");
        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        int rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam1";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Adds icccard-baudrate 19 to the session bundle next to slot 1; the configure options are the
     * same as in openPsamAndDetect.
     */
    @JavascriptInterface
    public void openPsamAndDetectBy38400(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openPsamAndDetectBy38400");
        removeCard();
        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("icccard-slot", 1);
        stateListenerParam.putInt("icccard-baudrate", 19);
        int rc = reader.startSession(openMode, stateListenerParam);
        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam138400";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Synchronous form of the slot-1 open with icccard-baudrate 19; returns configure's code after
     * restoring the registers.
     */
    @JavascriptInterface
    public int openPsamAndDetectBy38400() {
        Logger.info(CardBridge.class, "openPsamAndDetectBy38400");
        removeCard();

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("icccard-slot", 1);
        stateListenerParam.putInt("icccard-baudrate", 19);

        int rc = reader.startSession(openMode, stateListenerParam);
        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam138400";

        setRFRegister(rfRegisterA,rfRegisterB);

        return rc;
    }

    /**
     * Configure-only form; the baud-rate entry belongs to the session bundle, so it is not sent
     * here, and only the label "psam138400" differs from openPsamAndDetectNotCloseOtherCard.
     */
    @JavascriptInterface
    public int openPsamAndDetectBy38400NotCloseOtherCard() {
        Logger.info(CardBridge.class, "openPsamAndDetectBy38400NotCloseOtherCard");
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        int rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam138400";
        setRFRegister(rfRegisterA,rfRegisterB);
        return rc;
    }

    /**
     * Asynchronous configure-only form with the "psam138400" label.
     */
    @JavascriptInterface
    public void openPsamAndDetectBy38400NotCloseOtherCard(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openPsamAndDetectBy38400NotCloseOtherCard");
        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        int rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam138400";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Same flow as the asynchronous openPsamAndDetect, with icccard-slot 2 and the label "psam2".
     */
    @JavascriptInterface
    public void openPsam2AndDetect(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openPsam2AndDetect");
        removeCard();
        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("icccard-slot", 2);
        int rc = reader.startSession(openMode, stateListenerParam);
        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam2";
        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Synchronous slot-2 open with timeout 0; the registers are restored and configure's code is
     * returned.
     */
    @JavascriptInterface
    public int openPsam2AndDetect() {
        Logger.info(CardBridge.class, "openPsam2AndDetect");
        removeCard();

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("icccard-slot", 2);
        int rc = reader.startSession(openMode, stateListenerParam);
        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam2";
        setRFRegister(rfRegisterA,rfRegisterB);
        return rc;
    }

    /**
     * Configure-only slot-2 detection; its options are identical to the slot-1 variant, so only
     * the label differs.
     */
    @JavascriptInterface
    public int openPsam2AndDetectNotCloseOtherCard() {
        Logger.info(CardBridge.class, "openPsam2AndDetectNotCloseOtherCard");
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        int rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam2";
        setRFRegister(rfRegisterA,rfRegisterB);
        return rc;
    }

    /**
     * Asynchronous configure-only form with the "psam2" label.
     */
    @JavascriptInterface
    public void openPsam2AndDetectNotCloseOtherCard(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openPsam2AndDetectNotCloseOtherCard");
        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        int rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam2";
        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Slot 2 with icccard-baudrate 19 in the session bundle, asynchronously.
     */
    @JavascriptInterface
    public void openPsam2AndDetectBy38400(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openPsam2AndDetectBy38400");
        removeCard();
        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("icccard-slot", 2);
        stateListenerParam.putInt("icccard-baudrate", 19);
        int rc = reader.startSession(openMode, stateListenerParam);
        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam238400";
        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Synchronous slot-2 open with icccard-baudrate 19.
     */
    @JavascriptInterface
    public int openPsam2AndDetectBy38400() {
        Logger.info(CardBridge.class, "openPsam2AndDetectBy38400");
        removeCard();

        Bundle stateListenerParam = new Bundle();
        stateListenerParam.putInt("icccard-slot", 2);
        stateListenerParam.putInt("icccard-baudrate", 19);
        int rc = reader.startSession(openMode, stateListenerParam);
        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam238400";
        setRFRegister(rfRegisterA,rfRegisterB);
        return rc;
    }

    /**
     * Configure-only form labelled "psam238400"; no baud-rate entry is sent because no session is
     * opened.
     */
    @JavascriptInterface
    public int openPsam2AndDetectBy38400NotCloseOtherCard() {
        Logger.info(CardBridge.class, "openPsam2AndDetectBy38400NotCloseOtherCard");
        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        int rc = reader.configure(cariierOption, 0);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam238400";
        setRFRegister(rfRegisterA,rfRegisterB);
        return rc;
    }

    /**
     * Asynchronous configure-only form labelled "psam238400".
     */
    @JavascriptInterface
    public void openPsam2AndDetectBy38400NotCloseOtherCard(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openPsam2AndDetectBy38400NotCloseOtherCard");
        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle cariierOption = new Bundle();
        cariierOption.putInt("icccard-reset-after-detect", 0);
        cariierOption.putInt("picccard-mode", 0);
        int rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "psam238400";
        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Session mode 8 and an empty configure bundle; cardType becomes "Memory".
     */
    @JavascriptInterface
    public void openMemoryAndDetect(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openMemoryAndDetect");
        removeCard();
        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle stateListenerParam = new Bundle();
        int rc = reader.startSession(8, stateListenerParam);
        Logger.info(CardBridge.class, "open卡片监听 " + rc);
        Bundle cariierOption = new Bundle();
        rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);
        cardType = "Memory";

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * Builds a TLV command: tag 0x10 with value 0x07, tag 0x11 with 0x02, then area, offset and
     * length under 0x12, 0x15 and 0x16, one byte each. Lengths of 256 or more are refused before
     * anything is sent, so the largest read is 255, which fits the single length byte as 0xFF.
     */
    @JavascriptInterface
    public byte[] readMemory4442(int readoffset, int len, int area) {
        Logger.info(CardBridge.class, "readMemory4442  readoffset:" + readoffset + " len:" + len + " area:" + area);
        if (len >= 256) {
            Logger.info(CardBridge.class, "readMemory4442出错，读取数据长度不能超过256字节");
            return null;
        }

        ApduResponse normalResp = new ApduResponse();
        byte[] cmd = new byte[1024];
        int cp = 0;
        // Each appendTlv call returns the next write position, and the final cp is then used as
        // the command length.
        cp = CommandBuilder.appendTlv((short) 0x10, new byte[]{0x07}, 0, cmd, cp, 1);
        cp = CommandBuilder.appendTlv((short) 0x11, new byte[]{0x02}, 0, cmd, cp, 1);
        cp = CommandBuilder.appendTlv((short) 0x12, new byte[]{(byte) (area & 0xff)}, 0, cmd, cp, 1);
        // Only the low eight bits of the offset are sent: an offset of 0x105 goes out as 0x05.
        cp = CommandBuilder.appendTlv((short) 0x15, new byte[]{(byte) (readoffset & 0xff)}, 0, cmd, cp, 1);
        cp = CommandBuilder.appendTlv((short) 0x16, new byte[]{(byte) (len & 0xff)}, 0, cmd, cp, 1);
        String msg = HexUtil.toHexString(cmd, cp);
        Logger.info(CardBridge.class, ">>>>  cmd " + msg);
        // Only the first cp bytes of the 1024-byte buffer are copied, so sendRequest gets just the
        // built command without trailing zeros.
        byte[] sendcmd = new byte[cp];
        System.arraycopy(cmd,0,sendcmd,0,cp);
        int ret = reader.sendRequest(sendcmd, normalResp);
        Logger.info(CardBridge.class, "MemoryCardTransmitCmd = " + ret);

        // Returns normalResp.data as sendRequest left it, or null on any nonzero code.
        if (ret == 0) {
            return normalResp.data;
        }
        return null;
    }

    /**
     * Same command layout as readMemory4442, but with 0x03 under tag 0x11 and the data under 0x17
     * in place of a length entry. Data of 256 bytes or more is refused. It returns true on a zero
     * code without looking at the response.
     */
    @JavascriptInterface
    public boolean writeMemory4442(int writeoffset, byte[] writedata, int area) {
        String msg = HexUtil.toHexString(writedata, writedata.length);
        Logger.info(CardBridge.class, "writeMemory4442  writeoffset:" + writeoffset + " area:" + area + " writedata:" + msg);
        if (writedata.length >= 256) {
            Logger.info(CardBridge.class, "readMemory4442出错，写数据长度不能超过256字节");
            return false;
        }

        ApduResponse normalResp = new ApduResponse();
        byte[] cmd = new byte[1024];
        int cp = 0;
        cp = CommandBuilder.appendTlv((short) 0x10, new byte[]{0x07}, 0, cmd, cp, 1);
        cp = CommandBuilder.appendTlv((short) 0x11, new byte[]{0x03}, 0, cmd, cp, 1);
        cp = CommandBuilder.appendTlv((short) 0x12, new byte[]{(byte) (area & 0xff)}, 0, cmd, cp, 1);
        cp = CommandBuilder.appendTlv((short) 0x15, new byte[]{(byte) (writeoffset& 0xff)}, 0, cmd, cp, 1);
        byte[] Data = new byte[writedata.length];
        System.arraycopy(writedata,0,Data,0, writedata.length);
        cp = CommandBuilder.appendTlv((short) 0x17, Data, 0, cmd, cp, writedata.length);

        String msg1 = HexUtil.toHexString(cmd, cp);
        Logger.info(CardBridge.class, ">>>>  cmd " + msg1);
        byte[] sendcmd = new byte[cp];
        System.arraycopy(cmd,0,sendcmd,0,cp);
        int ret = reader.sendRequest(sendcmd, normalResp);
        Logger.info(CardBridge.class, "MemoryCardTransmitCmd = " + ret);

        if (ret == 0) {
            return true;
        }
        return false;
    }
    /**
     * Sends only tags 0x10 and 0x11, the latter with value 0x06, and returns the first response
     * byte as a signed int: 0x03 gives 3, and 0x83 gives -125 through sign extension. Any nonzero
     * code gives -1.
     */
    @JavascriptInterface
    public int pacMemory4442() {
        Logger.info(CardBridge.class, "pacMemory4442:");
        ApduResponse normalResp = new ApduResponse();
        byte[] cmd = new byte[1024];
        int cp = 0;
        cp = CommandBuilder.appendTlv((short) 0x10, new byte[]{0x07}, 0, cmd, cp, 1);
        cp = CommandBuilder.appendTlv((short) 0x11, new byte[]{0x06}, 0, cmd, cp, 1);

        String msg = HexUtil.toHexString(cmd, cp);
        Logger.info(CardBridge.class, ">>>>  cmd " + msg);
        byte[] sendcmd = new byte[cp];
        System.arraycopy(cmd,0,sendcmd,0,cp);
        int ret = reader.sendRequest(sendcmd, normalResp);
        Logger.info(CardBridge.class, "MemoryCardTransmitCmd = " + ret);

        if (ret == 0) {
            return normalResp.data[0];
        }
        return -1;
    }

    /**
     * Session mode 7, as in openAllAndDetect, but with empty configure options; cardType is set to
     * "Iso15693" before configure rather than after it.
     */
    @JavascriptInterface
    public void openVicc(int timeout, final CardDetectCallback detectCallback) {
        Logger.info(CardBridge.class, "openVicc");
        removeCard();
        reader.registerListener(detectListener);
        this.callback = detectCallback;

        Bundle stateListenerParam = new Bundle();

        int rc = reader.startSession(7, stateListenerParam);
        Logger.info(CardBridge.class, "open VICC " + rc);

        cardType = "Iso15693";

        Bundle cariierOption = new Bundle();
        rc = reader.configure(cariierOption, timeout);
        Logger.info(CardBridge.class, "detectCard卡片监听 " + rc);

        if (rc != 0) {
            reader.unregisterListener(detectListener);
        }
    }

    /**
     * One call to reader.execute with the timeout, the request and a fresh response. No session or
     * listener is set up here, and the result reaches resultCallback before this method returns.
     */
    @JavascriptInterface
    public void DetectISO15963CardAndTransmit(int timeout, byte[] apduRequest, CardResultCallback resultCallback) {
        ApduResponse normalResp = new ApduResponse();
        int ret = reader.execute(timeout, apduRequest, normalResp);
        Logger.info(CardBridge.class, "DetectISO15963CardAndTransmit = " + ret);
        if (ret == 0) {
            resultCallback.onSuccess(normalResp);
        } else {
            resultCallback.onFailure();
        }
    }

    /**
     * Builds a five-byte command in which four bytes are set and the fifth keeps Java's default
     * zero, sends it through verify as transmitApduToIdCard does, and returns the response or
     * null.
     */
    @JavascriptInterface
    private ApduResponse setApduTime(){
        Logger.info(CardBridge.class, "setApduTime:");
        ApduResponse normalResp = new ApduResponse();
        byte[] cmdData = new byte[5];
        cmdData[0]=0x67;
        cmdData[1]=0x03;
        cmdData[2]=0x1f;
        cmdData[3]=(byte) 0xfe;
        String msg = HexUtil.toHexString(cmdData, 5);
        Logger.info(CardBridge.class, ">>>>  cmd " + msg);

        int ret = reader.verify(cmdData, normalResp);

        Logger.info(CardBridge.class, "SidCardTransmitCmd = " + ret);
        if (ret == 0) {
            return normalResp;
        }
        return null;
    }

    /**
     * The four M1 methods hand their arguments to reader.transmit, control, setCallback and
     * writeData respectively and return the codes unchanged.
     */
    @JavascriptInterface
    public int M1CardKeyAuth(int icIndex, int keyIndex, byte[] authKey, byte[] authData){
        return reader.transmit(icIndex,keyIndex,authKey,authData);
    }
    @JavascriptInterface
    public int M1CardOperateBlock(int icIndex, int Command,  int SrcBlockIndex, int DstBlockIndex){
        return reader.control(icIndex,Command,SrcBlockIndex,DstBlockIndex);
    }
    /**
     * The caller supplies the ApduResponse that setCallback receives along with the block index.
     */
    @JavascriptInterface
    public int M1CardReadBlock(int blockIndex, ApduResponse normalResp){
        return reader.setCallback(blockIndex,normalResp);
    }
    @JavascriptInterface
    public int M1CardWriteBlock(int blockIndex, byte[] data){
        return reader.writeData(blockIndex,data);
    }

    /**
     * Sends tag 0x11 with value 0x04 and the data under 0x17, with no length limit checked here,
     * unlike writeMemory4442; true means only that sendRequest returned 0.
     */
    @JavascriptInterface
    public boolean VerifyMemory4442(byte[] data){
        String msg = HexUtil.toHexString(data, data.length);
        Logger.info(CardBridge.class, "VerifyMemory4442 :" + msg);

        ApduResponse normalResp = new ApduResponse();
        byte[] cmd = new byte[1024];
        int cp = 0;
        cp = CommandBuilder.appendTlv((short) 0x10, new byte[]{0x07}, 0, cmd, cp, 1);
        cp = CommandBuilder.appendTlv((short) 0x11, new byte[]{0x04}, 0, cmd, cp, 1);

        byte[] Data = new byte[data.length];
        System.arraycopy(data,0,Data,0, data.length);
        cp = CommandBuilder.appendTlv((short) 0x17, Data, 0, cmd, cp, data.length);

        String msg1 = HexUtil.toHexString(cmd, cp);
        Logger.info(CardBridge.class, ">>>>  cmd " + msg1);
        byte[] sendcmd = new byte[cp];
        System.arraycopy(cmd,0,sendcmd,0,cp);
        int ret = reader.sendRequest(sendcmd, normalResp);
        Logger.info(CardBridge.class, "MemoryCardTransmitCmd = " + ret);

        if (ret == 0) {
            return true;
        }
        return false;
    }
    /**
     * Same layout as VerifyMemory4442 with 0x05 under tag 0x11; the response content is not
     * examined, only the return code.
     */
    @JavascriptInterface
    public boolean updateMemory4442(byte[] data){
        String msg = HexUtil.toHexString(data, data.length);
        Logger.info(CardBridge.class, "updateMemory4442 :" + msg);

        ApduResponse normalResp = new ApduResponse();
        byte[] cmd = new byte[1024];
        int cp = 0;
        cp = CommandBuilder.appendTlv((short) 0x10, new byte[]{0x07}, 0, cmd, cp, 1);
        cp = CommandBuilder.appendTlv((short) 0x11, new byte[]{0x05}, 0, cmd, cp, 1);

        byte[] Data = new byte[data.length];
        System.arraycopy(data,0,Data,0, data.length);
        cp = CommandBuilder.appendTlv((short) 0x17, Data, 0, cmd, cp, data.length);

        String msg1 = HexUtil.toHexString(cmd, cp);
        Logger.info(CardBridge.class, ">>>>  cmd " + msg1);
        byte[] sendcmd = new byte[cp];
        System.arraycopy(cmd,0,sendcmd,0,cp);
        int ret = reader.sendRequest(sendcmd, normalResp);
        Logger.info(CardBridge.class, "MemoryCardTransmitCmd = " + ret);

        if (ret == 0) {
            return true;
        }
        return false;
    }

}
