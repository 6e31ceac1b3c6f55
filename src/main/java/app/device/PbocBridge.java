/*
 * Exposes a card-payment transaction flow to JavaScript. startTransfer initialises the SDK and
 * driver if needed, resets and fills the shared ComService state from a TransParams built from the
 * Intent, registers the ResultListener, starts FlowConfig and sends the magnetic-card init command
 * through EmvCardDetector. Later page steps (application selection, amount, card or certificate
 * confirmation, PIN, online result) check ComService.cardType and post numbered messages to
 * PbocProcess's handler to advance its flow. Terminal and EMV parameters are read and written
 * directly on EmvCoreManager, and AID and CAPK hex strings are packed and written through
 * IccDriver.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import callback.ResultListener;
import model.TransParams;
import logging.Logger;
import pos.card.CardManager;
import app.pboc.EmvCardDetector;
import app.pboc.FlowConfig;
import app.pboc.PbocProcess;
import app.pboc.ResultNotifier;
import emv.EmvCoreManager;
import emv.EmvParam;
import emv.TermInfo;
import beldelio.ByteUtil;
import beldelio.CommandBuilder;
import beldelio.ComService;
import common.IccDriver;
import common.InvoicePrinter;

public class PbocBridge {
    private PbocProcess posController = PbocProcess.getInstance();
    private FlowConfig transactionController = FlowConfig.getInstance();
    private EmvCardDetector emvController = EmvCardDetector.getInstance();
    private ComService terminalState = ComService.getInstance();
    /**
     * startTransfer sets this when the Intent carried no positive amount; while it is true,
     * setAmount also posts message 3 to the handler so the flow is told the amount has arrived.
     */
    private boolean amountPresent = false;

    public PbocBridge(Context context) {
        Logger.debug(PbocBridge.class, "获取一次PBOC_SERVICE！！！");
    }

    @JavascriptInterface
    private boolean writeAid(int i, String aid) {
        Logger.info(PbocBridge.class, "writeAid() >> ");
        IccDriver icdriver = IccDriver.getInstance();
        // The byte length is half the string length rounded up, e.g. a 15-character string gives 7
        // + 1 = 8 bytes; packHex then fills those bytes from the string's characters.
        byte[] writeData = new byte[(aid.length() / 2 + aid.length() % 2)];
        ByteUtil.packHex(aid.getBytes(), 0, aid.length(), writeData, 0, false);
        Logger.info(PbocBridge.class, "AID[0]" + ByteUtil.toHex(writeData, writeData.length));
        // A driver return of 0 counts as success; any other value gives false.
        if (icdriver.writeAid(writeData, writeData.length) == 0) {
            return true;
        }
        return false;
    }

    @JavascriptInterface
    private boolean writeCapk(int i, String capk) {
        Logger.info(PbocBridge.class, "writeCapk() >> ");
        IccDriver icdriver = IccDriver.getInstance();
        // The length is sized the same way as for an AID, e.g. 20 characters give 10 bytes.
        byte[] writeData = new byte[(capk.length() / 2 + capk.length() % 2)];
        ByteUtil.packHex(capk.getBytes(), 0, capk.length(), writeData, 0, false);
        Logger.info(PbocBridge.class, "CAPK[0]" + ByteUtil.toHex(writeData, writeData.length));
        if (icdriver.writeCapk(writeData, writeData.length) == 0) {
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public void DelAid() {
        EmvCoreManager.getInstance().getPinState();
    }

    @JavascriptInterface
    public void DelCapk() {
        EmvCoreManager.getInstance().clearCache();
    }

    @JavascriptInterface
    public void cancelPinpad() {
    }

    @JavascriptInterface
    public void comfirmPinpad(byte[] bytes) throws Exception {
        Logger.info(PbocBridge.class, "进入comfirmPinpad");
        // Only card types 259 and 260 pass; any other type, including 258, which selectApplication
        // rejects, throws.
        if (this.terminalState.cardType == 259 || this.terminalState.cardType == 260) {
            PbocProcess.emvKernel.setMode(0);
            // Sets the kernel mode, then posts message 11 after a 100 ms delay; confirmCerInfo
            // posts the same message without delay after setting the kernel option instead.
            this.posController.getHandler().sendEmptyMessageDelayed(11, 100);
            return;
        }
        throw new Exception("非芯片卡不能走comfirmPinpad接口");
    }

    @JavascriptInterface
    public void confirmCardInfo() throws Exception {
        Logger.debug(PbocBridge.class, "confirmCardInfo");
        // This uses the same card-type gate and posts message 5 without touching the kernel.
        if (this.terminalState.cardType == 259 || this.terminalState.cardType == 260) {
            this.posController.getHandler().sendEmptyMessage(5);
            return;
        }
        throw new Exception("非芯片卡不能走confirmCardInfo接口");
    }

    @JavascriptInterface
    public void confirmCerInfo() throws Exception {
        if (this.terminalState.cardType == 259 || this.terminalState.cardType == 260) {
            PbocProcess.emvKernel.setOption(0);
            this.posController.getHandler().sendEmptyMessage(11);
            return;
        }
        throw new Exception("非芯片卡不能走confirmCerInfo接口");
    }

    @JavascriptInterface
    public byte[] getEmvTlvData(int i) {
        return EmvCoreManager.getInstance().readTlv(i);
    }

    @JavascriptInterface
    public TermInfo getPosTermInfo() {
        return EmvCoreManager.getInstance().getTermInfo();
    }

    @JavascriptInterface
    public EmvParam getPosTermPara() {
        return EmvCoreManager.getInstance().getMerchParam();
    }

    @JavascriptInterface
    public byte[] getScriptResult() {
        return EmvCoreManager.getInstance().getOutput();
    }

    @JavascriptInterface
    public void inputOnlineProcessResult(Intent intent) throws Exception {
        Logger.debug(PbocBridge.class, "inputOnlineProcessResult");
        if (this.terminalState.cardType == 259 || this.terminalState.cardType == 260) {
            // The Intent is stored on PbocProcess before message 9000 is posted, so the result is
            // in place when the handler acts on that message.
            this.posController.setIntent(intent);
            this.posController.getHandler().sendEmptyMessage(9000);
            return;
        }
        throw new Exception("非芯片卡不能走inputOnlineProcessResult接口");
    }

    @JavascriptInterface
    public int inputOnlineProcessResultSyn(Intent scriptResult, Intent outEmvData) throws Exception {
        // Synchronous variant: it stores the script-result Intent and runs onlineProcess on the
        // calling thread, returning 0 if that finishes without throwing.
        if (this.terminalState.cardType == 259 || this.terminalState.cardType == 260) {
            this.posController.setIntent(scriptResult);
            this.posController.onlineProcess(outEmvData);
            return 0;
        }
        throw new Exception("非芯片卡不能走inputOnlineProcessResultSyn接口");
    }

    @JavascriptInterface
    public int readEcBalance() {
        int balance = EmvCoreManager.getInstance().getState();
        Logger.info(PbocBridge.class, "读取电子现金余额:" + balance);
        return balance;
    }

    @JavascriptInterface
    public void refreshListener(ResultListener listener) {
        ResultNotifier.getInstance().setListener(listener);
    }

    @JavascriptInterface
    public void selectApplication(int index) throws Exception {
        // Only card type 258 is rejected here; every other type proceeds to selection.
        if (this.terminalState.cardType == 258) {
            throw new Exception("磁条卡流程直接不需要走selectApplication接口，请直接联机");
        }
        Logger.info(PbocBridge.class, "selectApplication " + index);
        // The page's index is stored minus one, e.g. index 1 becomes 0.
        this.posController.setAppIndex(index - 1);
        this.posController.getHandler().sendEmptyMessage(2);
    }

    @JavascriptInterface
    public void setAmount(int amount) {
        // The amount is stored as the decimal string of the integer exactly as given, e.g. 1250
        // becomes "1250", with no unit conversion.
        String amountText = String.format("%d", amount);
        Logger.info(PbocBridge.class, "设置进入的金额为 " + amountText);
        this.terminalState.systemInfo.setAmount(amountText);
        if (this.amountPresent) {
            this.posController.getHandler().sendEmptyMessage(3);
        }
    }

    /**
     * This boxed Long overload behaves the same way; String.format renders a null argument for %d
     * as "null".
     */
    @JavascriptInterface
    public void setAmount(Long amount) {
        String amountText = String.format("%d", amount);
        Logger.info(PbocBridge.class, "设置进入的金额为 " + amountText);
        this.terminalState.systemInfo.setAmount(amountText);
        if (this.amountPresent) {
            this.posController.getHandler().sendEmptyMessage(3);
        }
    }

    @JavascriptInterface
    public void setMerchantId(String id) {
        this.terminalState.merchant.setMerchantId(id);
    }

    @JavascriptInterface
    public void setMerchantName(String name) {
        this.terminalState.merchant.setMerchantName(name);
    }

    @JavascriptInterface
    public void setPosTermInfo(TermInfo info) {
        EmvCoreManager.getInstance().setTermInfo(info);
    }

    @JavascriptInterface
    public void setPosTermPara(EmvParam param) {
        EmvCoreManager.getInstance().setParam(param);
    }

    @JavascriptInterface
    public void setTerminalId(String id) {
        this.terminalState.merchant.setTerminalId(id);
    }

    @JavascriptInterface
    public void startTransfer(int transtype, Intent intent, ResultListener listener) {
        // The SDK and driver are initialised only when ComService reports them not ready, so
        // repeated transactions skip that step.
        if (!ComService.getInstance().isSdkReady()) {
            IccDriver.getInstance().initSdk();
        }
        if (!ComService.getInstance().isDriverReady()) {
            IccDriver.getInstance().initDriver();
        }
        CommandBuilder.prepare();
        TransParams params = new TransParams(intent);
        long amount = params.getAmount();
        Logger.info(PbocBridge.class, ">>PBOC开始金额为 " + amount);
        // transInfo is reset before the new amount, trace number and flags are written, so earlier
        // values are cleared first.
        ComService.getInstance().transInfo.reset();
        ComService.getInstance().transInfo.amountText = new StringBuilder(String.valueOf(params.getAmount())).toString();
        ComService.getInstance().transInfo.traceNo = InvoicePrinter.nextSerial();
        ComService.getInstance().searchTimeout = params.getSearchTimeout();
        int overtime = ComService.getInstance().searchTimeout;
        Logger.info(PbocBridge.class, ">>寻卡超时时间为 " + overtime);
        ComService.getInstance().qpbocSupported = params.isQpbocSupported();
        boolean qpObs = ComService.getInstance().qpbocSupported;
        Logger.info(PbocBridge.class, ">>是否支持QPBOC为 " + qpObs);
        ComService.getInstance().specifiedAccount = params.isSpecifiedAccountRing();
        boolean specifiedAccount = ComService.getInstance().specifiedAccount;
        Logger.info(PbocBridge.class, ">>是否为指定账户圈存交易 " + specifiedAccount);
        ComService.getInstance().nonSpecifiedAccount = params.isNonSpecifiedAccountRing();
        boolean nonSpecifiedAccount = ComService.getInstance().nonSpecifiedAccount;
        Logger.info(PbocBridge.class, ">>是否为非指定账户圈存交易 " + nonSpecifiedAccount);
        // The listener is registered before the flow starts, so results produced during start can
        // reach it.
        ResultNotifier.getInstance().setListener(listener);
        this.transactionController.start(this.terminalState);
        this.terminalState.systemInfo.setTransType(transtype);
        // Transaction type, amount, params and EC flag are written to systemInfo after
        // FlowConfig.start has run, so these are the values the later steps see.
        this.terminalState.systemInfo.setAmount(String.valueOf(params.getAmount()));
        this.terminalState.systemInfo.setTransParams(params);
        boolean ecTransaction = params.isEcTransaction();
        Logger.info(PbocBridge.class, ">>是否支持EC交易 " + ecTransaction);
        this.terminalState.systemInfo.setEcEnabled(params.isEcTransaction());
        String strAmount = this.terminalState.systemInfo.getAmount();
        Logger.info(PbocBridge.class, "PBOC开始金额为 " + strAmount);
        // A missing, empty or non-positive amount sets amountPresent so the page must supply it
        // through setAmount, e.g. 0 becomes "0", parses to 0 and sets the flag, while 500 clears
        // it.
        if (this.terminalState.systemInfo.getAmount() == null || this.terminalState.systemInfo.getAmount().isEmpty() || Long.parseLong(this.terminalState.systemInfo.getAmount()) <= 0) {
            this.amountPresent = true;
        } else {
            this.amountPresent = false;
        }
        // The static fired flag is cleared and CardManager is reset before the card search command
        // is sent, so the new search starts from that state.
        EmvCardDetector.listenerFired = false;
        CardManager.getInstance().reset();
        this.emvController.sendMagCardInitCmd();
    }

    @JavascriptInterface
    public void stopTransfer() {
        // Resets the card manager, releases the EMV device, then calls CommandBuilder.cleanup, the
        // counterpart of the prepare call in startTransfer.
        Logger.info(PbocBridge.class, "stopTransfer");
        CardManager.getInstance().reset();
        this.emvController.releaseEmvDevice();
        CommandBuilder.cleanup();
    }

    @JavascriptInterface
    public boolean updateAID(int index, String data) {
        // This is the public entry for the private writeAid and returns whether the driver
        // accepted the packed data.
        return writeAid(index, data);
    }

    @JavascriptInterface
    public boolean updateRID(int index, String data) {
        // This is the public entry for the private writeCapk and follows the same packing and
        // success rule.
        return writeCapk(index, data);
    }
}
