package app.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import beldelio.ComService;
import beldelio.HexUtil;
import emv.EmvCoreManager;

/**
 * The steps of an EMV transaction on the card found, run by message on the main thread. Each step
 * asks the kernel, tells the ResultListener through ResultNotifier, and waits for the caller's
 * answer, which PbocBridge sends as the next message:
 * 1 card found: offer its applications (3 onGetAID) unless it has one;
 * 2 application chosen: select it, then process once the amount is known;
 * 3 amount given: process, then show the card (4 onGetCardConfirmData);
 * 5 card confirmed, 11 PIN or certificate confirmed: ask for online approval (5 onRequestOnlineProcess);
 * 9000 issuer answered: give it to the card and return the result (10 onTransInfoReturn).
 * A kernel failure ends the transaction with 0 onEmvError.
 */
public class PbocProcess {
    public static EmvCoreManager emvKernel = EmvCoreManager.getInstance();

    private static PbocProcess instance;

    private final List<String> aids = new ArrayList<>();
    private int appIndex;
    private Intent intent;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            step(msg.what);
        }
    };

    public static synchronized PbocProcess getInstance() {
        if (instance == null) {
            instance = new PbocProcess();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    /** The issuer's answer to the online request, as the caller received it. */
    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setAppIndex(int index) {
        appIndex = index;
    }

    private void step(int what) {
        ResultNotifier notifier = ResultNotifier.getInstance();
        ComService.TransState trans = ComService.getInstance().pbocProcess;
        switch (what) {
            case 1:
                aids.clear();
                for (int i = 0; i < emvKernel.getIndexCount(); i++) {
                    aids.add(emvKernel.getLabel(i));
                }
                appIndex = 0;
                if (aids.size() != 1) {
                    notifier.notifyWithData(3, new ArrayList<>(aids));
                    return;
                }
            case 2:
                if (appIndex < 0 || appIndex >= aids.size() || emvKernel.selectApp(aids.get(appIndex)) != 0) {
                    fail("select_application");
                    return;
                }
                String amount = trans.getAmount();
                if (amount == null || amount.isEmpty() || Long.parseLong(amount) <= 0) {
                    return;
                }
            case 3:
                String digits = String.format("%012d", Long.parseLong(trans.getAmount()));
                if (emvKernel.processTransaction(trans.getTransType(), HexUtil.toBcd(digits, 12), new byte[6], 0, null, 0, null, 0) != 0) {
                    fail("process_transaction");
                    return;
                }
                byte[] pan = emvKernel.readTlv(0x5A);
                trans.setCardNo(pan == null ? null : HexUtil.toHexString(pan, pan.length));
                notifier.notifyResult(4, trans.getCardNo(), trans.getAmount());
                return;
            case 5:
            case 11:
                Intent online = new Intent();
                online.putExtra("cardNo", trans.getCardNo());
                online.putExtra("amount", trans.getAmount());
                notifier.notifyWithData(5, online);
                return;
            case 9000:
                Intent result = new Intent();
                onlineProcess(result);
                notifier.notifyWithData(10, result);
                return;
            default:
        }
    }

    private void fail(String state) {
        Intent error = new Intent();
        error.putExtra("state", state);
        error.putExtra("code", -1);
        ResultNotifier.getInstance().notifyWithData(0, error);
    }

    /**
     * Gives the issuer's answer (setIntent, extra "data") to the card, and puts the card's verdict
     * ("result", 0 accepted) and its script results ("script") into out.
     */
    public void onlineProcess(Intent out) {
        byte[] answer = intent == null ? null : intent.getByteArrayExtra("data");
        int ret = emvKernel.verify(answer == null ? new byte[0] : answer);
        if (out != null) {
            out.putExtra("result", ret);
            out.putExtra("script", emvKernel.getOutput());
        }
    }
}
