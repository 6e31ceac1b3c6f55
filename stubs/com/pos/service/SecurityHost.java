// Stand-in for the vendor's security service ("com.pos.service.security"), the PIN pad's key
// store. It keeps keys by (type, index), loads a key in plain or decrypted under another key and
// checks its check value, and computes with a key: 3DES ECB (readKeyBlock), MACs (encryptData:
// mode 0 CBC-MAC, 1 ANSI X9.19, 2 XOR then encrypt; zero padding) and random bytes (queryKey). It
// has no SM2/SM3/SM4 chip and no PIN keyboard.
package com.pos.service;

import android.os.IBinder;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import common.ApduResponse;
import pos.security.ipc.IPosSecurityListener;
import pos.security.ipc.PedKcvInfo;
import pos.security.ipc.PedKeyInfo;
import pos.security.ipc.PosSecurityService;

public class SecurityHost extends PosSecurityService.ServiceStub {
    private static final int ERROR = -1;

    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private IPosSecurityListener listener;
    private int keyboardMode;

    public SecurityHost() {
        attachInterface(this, "IPosSecurityService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private static int slot(int type, int index) {
        return type * 1000 + index;
    }

    /** DES or 3DES in ECB: an 8-byte key is used three times, a 16-byte one as K1 K2 K1. */
    static byte[] des(byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++) {
            k[i] = key[(key.length == 24 ? i : i % 16) % key.length];
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return cipher.doFinal(data);
    }

    static byte[] mac(byte[] key, int mode, byte[] data) throws GeneralSecurityException {
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        byte[] block = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                block[j] ^= padded[i + j];
            }
            boolean last = i + 8 == padded.length;
            if (mode == 0 || last) {
                block = des(key, block, true);
            } else if (mode == 1) {
                block = des(Arrays.copyOf(key, 8), block, true);
            }
        }
        return block;
    }

    @Override
    public int exchangeKeyInfo(PedKeyInfo keyInfo, PedKcvInfo kcvInfo) {
        try {
            if (keyInfo.dstAlgorithm != 0) {
                return ERROR;
            }
            byte[] key = Arrays.copyOf(keyInfo.dstKeyData, keyInfo.dstKeyLen);
            if (keyInfo.srcKeyType != 0) {
                byte[] wrapping = keys.get(slot(keyInfo.srcKeyType, keyInfo.srcKeyIdx));
                if (wrapping == null) {
                    return ERROR;
                }
                key = des(wrapping, key, false);
            }
            if (kcvInfo != null && kcvInfo.checkMode != 0 && kcvInfo.checkBuf != null) {
                int len = kcvInfo.checkBuf[0];
                byte[] kcv = des(key, new byte[8], true);
                if (!Arrays.equals(Arrays.copyOf(kcv, len), Arrays.copyOfRange(kcvInfo.checkBuf, 1, 1 + len))) {
                    return ERROR;
                }
            }
            keys.put(slot(keyInfo.dstKeyType, keyInfo.dstKeyIdx), key);
            return 0;
        } catch (GeneralSecurityException e) {
            return ERROR;
        }
    }

    /** 3DES ECB of data with data key (5, keyIdx): mode 1 encrypts, 0 decrypts. */
    @Override
    public int readKeyBlock(int keyIdx, int mode, byte[] data, ApduResponse resp) {
        byte[] key = keys.get(slot(5, keyIdx));
        if (key == null || data.length % 8 != 0) {
            return ERROR;
        }
        try {
            resp.data = des(key, data, mode == 1);
            resp.length = resp.data.length;
            return 0;
        } catch (GeneralSecurityException e) {
            return ERROR;
        }
    }

    /** The MAC of data with MAC key (4, keyIdx). */
    @Override
    public int encryptData(int keyIdx, int mode, byte[] data, ApduResponse resp) {
        byte[] key = keys.get(slot(4, keyIdx));
        if (key == null || mode < 0 || mode > 2) {
            return ERROR;
        }
        try {
            resp.data = mac(key, mode, data);
            resp.length = 8;
            return 0;
        } catch (GeneralSecurityException e) {
            return ERROR;
        }
    }

    @Override
    public int queryKey(int len, ApduResponse info) {
        info.data = new byte[len];
        new SecureRandom().nextBytes(info.data);
        info.length = len;
        return 0;
    }

    @Override
    public void setListener(IPosSecurityListener listener) {
        this.listener = listener;
    }

    @Override
    public void registerListener(boolean flag, IBinder binder) {
    }

    @Override
    public int checkBinder(IBinder binder) {
        return 0;
    }

    @Override
    public void setMode(int mode) {
        keyboardMode = mode;
    }

    @Override
    public int setKeyIndex(int keyType, int index) {
        return 0;
    }

    @Override
    public int getState() {
        return 1;
    }

    @Override
    public int storeData(String name, byte[] data) {
        files.put(name, data);
        return 0;
    }

    @Override
    public String[] getNames(String behavior) {
        return files.keySet().toArray(new String[0]);
    }

    @Override
    public int removeKey(String name) {
        return files.remove(name) != null ? 0 : ERROR;
    }

    @Override
    public int deleteKey(String behavior, ApduResponse type) {
        return ERROR;
    }

    /** The key layout of the PIN keyboard, which this PIN pad does not have. */
    @Override
    public int loadKey(byte[] layout, int client) {
        return ERROR;
    }

    /** PIN entry: there is no PIN keyboard. */
    @Override
    public int sendKeyData(int algorithm, int keyType, int keyIdx, int keyLen, byte[] keyData, String keyAlg, IBinder keyInfo) {
        return ERROR;
    }

    @Override
    public int signData(byte[] keyInfo, byte[] srcData, ApduResponse signInfo) {
        return ERROR;
    }

    @Override
    public int verifySignature(byte[] keyInfo, byte[] dstData, ApduResponse resultInfo) {
        return ERROR;
    }

    @Override
    public int encryptBlock(byte[] srcData, ApduResponse encDataInfo) {
        return ERROR;
    }

    @Override
    public int decryptBlock(byte[] dstData, ApduResponse decDataInfo) {
        return ERROR;
    }

    @Override
    public int calcMac(byte[] data, byte[] keyInfo, ApduResponse macInfo) {
        return ERROR;
    }

    @Override
    public int verifyMac(byte[] data, byte[] keyInfo, byte[] mode, ApduResponse valid) {
        return ERROR;
    }

    @Override
    public int importKey(byte[] keyInfo, byte[] newKey, byte[] encryptKey) {
        return ERROR;
    }
}
