// Stand-in for the vendor's card service ("com.pos.service.card"). One chip card is present: each
// detection reports it, and it answers APDUs (SELECT with 90 00, GET CHALLENGE with random bytes,
// any other instruction with 6D 00). It has no memory card.
package com.pos.service;

import android.os.Bundle;
import android.os.IBinder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import common.ApduResponse;
import pos.card.CardEntry;
import pos.card.ICardCallback;
import pos.card.ICardService;

public class CardHost extends ICardService.Stub {
    /** The card type reported on detection: a contact chip card. */
    public static final int CHIP_CARD = 1;

    private final List<ICardCallback> callbacks = new ArrayList<>();
    private int session;

    @Override
    public synchronized void registerCallback(ICardCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public int startSessionRaw(int mode, Bundle options, IBinder token) {
        session = mode;
        return 0;
    }

    @Override
    public int configureRaw(Bundle data, int timeout) {
        for (ICardCallback callback : new ArrayList<>(callbacks)) {
            callback.onCardDetected(CHIP_CARD);
        }
        return 0;
    }

    @Override
    public int resetDevice(IBinder token) {
        session = 0;
        return 0;
    }

    @Override
    public int stopDevice() {
        session = 0;
        return 0;
    }

    @Override
    public int transceiveRaw(byte[] data, ApduResponse rsp, ApduResponse magRsp) {
        return answer(data, rsp);
    }

    @Override
    public int verifyRaw(byte[] data, ApduResponse rsp) {
        return answer(data, rsp);
    }

    @Override
    public int executeRaw(int command, byte[] data, ApduResponse rsp) {
        return answer(data, rsp);
    }

    private int answer(byte[] apdu, ApduResponse rsp) {
        if (apdu == null || apdu.length < 4) {
            return -1;
        }
        byte[] reply;
        if (apdu[1] == (byte) 0xA4) {
            reply = new byte[]{(byte) 0x90, 0x00};
        } else if (apdu[1] == (byte) 0x84) {
            int le = apdu.length > 4 ? apdu[4] & 0xFF : 8;
            reply = new byte[le + 2];
            byte[] challenge = new byte[le];
            new SecureRandom().nextBytes(challenge);
            System.arraycopy(challenge, 0, reply, 0, le);
            reply[le] = (byte) 0x90;
        } else {
            reply = new byte[]{0x6D, 0x00};
        }
        rsp.data = reply;
        rsp.length = reply.length;
        return 0;
    }

    @Override
    public int processParamsRaw(int request, Bundle params) {
        return 0;
    }

    @Override
    public int sendRequestRaw(byte[] data, ApduResponse rsp) {
        return -1;
    }

    @Override
    public int transmitRaw(int channel, int protocol, byte[] data, byte[] back) {
        return -1;
    }

    @Override
    public int writeDataRaw(int addr, byte[] value) {
        return -1;
    }

    @Override
    public int openDevice(ApduResponse rsp) {
        return -1;
    }

    @Override
    public int setCallbackHandler(int type, ApduResponse rsp) {
        return -1;
    }

    @Override
    public int controlDevice(int module, int value, int index, int length) {
        return -1;
    }

    @Override
    public void sendDataRaw(Bundle data) {
    }

    @Override
    public int loadCardList(List<CardEntry> cards) {
        return 0;
    }

    @Override
    public int queryStatusRaw(Bundle data) {
        return session;
    }

    @Override
    public Bundle getCardInfoRaw() {
        Bundle info = new Bundle();
        info.putInt("card-type", CHIP_CARD);
        return info;
    }

    @Override
    public int setEventCallbackRaw(int type, CardEntry provider) {
        return 0;
    }
}
