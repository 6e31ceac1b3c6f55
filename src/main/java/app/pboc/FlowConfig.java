package app.pboc;

import android.os.Bundle;

import beldelio.ComService;
import emv.EmvCoreManager;
import pos.card.CardManager;

/**
 * Sets up each EMV transaction and starts its card flow.
 */
public class FlowConfig {
    private static FlowConfig instance;

    private ComService state;

    public static synchronized FlowConfig getInstance() {
        if (instance == null) {
            instance = new FlowConfig();
        }
        return instance;
    }

    public void init(ComService state) {
        this.state = state;
    }

    /**
     * A new transaction begins: the kernel drops the previous one's application and results.
     */
    public void start(ComService state) {
        this.state = state;
        EmvCoreManager.getInstance().reset();
    }

    public void setAmount(String amount) {
        state.pbocProcess.setAmount(amount);
    }

    /**
     * Runs the full EMV flow on the card found, from its application list on.
     */
    public void start() {
        PbocProcess.getInstance().getHandler().sendEmptyMessage(1);
    }

    /**
     * Selects the contactless card for APDUs; 0 when it answers.
     */
    public int activateRfCard() {
        return CardManager.getInstance().processParams(3, new Bundle());
    }
}
