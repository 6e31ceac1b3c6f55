/*
 * Drives a PIN-entry security device and a card manager. Each key loader packs its arguments into
 * a PedKeyInfo and a PedKcvInfo and returns the status of PosSecurityManager.bindCallback. Several
 * loaders first copy the raw key into another slot through writeMasterKey, writeKeyByIndex or
 * writeKeyIndexSecure. The status of that copy is discarded and only the second write's status is
 * returned. calcDes and calcMac fill the caller's out array only when the device returns 0.
 */
package beldelio;

import android.os.Bundle;

import common.ApduResponse;
import pos.card.CardManager;
import hardware.RfConfig;
import logging.Logger;
import pos.security.ipc.PedKcvInfo;
import pos.security.ipc.PedKeyInfo;
import pos.security.ipc.PosSecurityManager;

public class PedCommand {
    /**
     * Singleton that receives every key write, hash, pin-block and version call in this class.
     */
    private PosSecurityManager device = PosSecurityManager.getInstance();
    /**
     * Used only by format and enterPiccMode.
     */
    private CardManager service = CardManager.getInstance();

    public PedCommand() {
        // RfConfig.init runs on every construction, before any method here can reach the devices.
        RfConfig.init();
    }

    /**
     * PedKeyInfo positions follow loadKey's parameter order: srcKeyType, srcKeyIdx, dstKeyType,
     * dstKeyIdx, algthflag, dstKeyLen, bufIn. Here rawKey is first copied to slot 12 through
     * writeMasterKey. It is then written with srcKeyIdx keyType to dstKeyType 6, index 6.
     */
    public int loadTdKey(int keyType, byte[] rawKey, int length, byte[] kcvBuf) {
        byte[] kcvTemp;
        int checkFlag;

        // A null kcvBuf sends a fresh 5-byte buffer with check flag 0. Any other buffer is passed
        // unchanged with flag 1. The same choice repeats in every loader below that takes kcvBuf.
        if (kcvBuf == null) {
            Logger.d(PedCommand.class, "PedWriteTRK 不校验 kcv");
            kcvTemp = new byte[5];
            checkFlag = 0;
        } else {
            Logger.d(PedCommand.class, "PedWriteTRK 校验 kcv");
            kcvTemp = kcvBuf;
            checkFlag = 1;
        }

        PedKeyInfo keyInfo = new PedKeyInfo(2, keyType, 6, 6, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(checkFlag, kcvTemp);

        writeMasterKey(12, rawKey, length);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * SM4 variant with algthflag 32. keyType is the destination index and keyIndex is the source
     * index. The preceding copy goes through writeKeyIndexSecure to index keyType + 1; for
     * example, keyType 3 also fills index 4.
     */
    public int loadSm4TdKeyByIndex(int keyIndex, int keyType, byte[] rawKey, int length, byte[] kcvBuf) {
        byte[] kcvTemp;
        int checkFlag;

        if (kcvBuf == null) {
            Logger.d(PedCommand.class, "PedWriteTRK 不校验 kcv");
            checkFlag = 0;
            kcvTemp = new byte[5];
        } else {
            Logger.d(PedCommand.class, "PedWriteTRK 校验 kcv");
            kcvTemp = kcvBuf;
            checkFlag = 1;
        }

        PedKeyInfo keyInfo = new PedKeyInfo(2, keyIndex, 6, keyType, 32, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(checkFlag, kcvTemp);

        writeKeyIndexSecure(keyIndex, keyType + 1, rawKey, length);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * Plain write (srcKeyType 0) into dstKeyType 5, index 12, with no check value. This is the
     * same type and index that loadTdKey's writeMasterKey copy targets.
     */
    public int loadTmpKey(byte[] rawKey, int length) {
        byte[] kcvTemp = new byte[5];
        PedKeyInfo keyInfo = new PedKeyInfo(0, 0, 5, 12, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(0, kcvTemp);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * Goes through CardManager rather than the security manager and returns reset's code
     * unchanged.
     */
    public int format() {
        return this.service.reset();
    }

    /**
     * getSensorInfo's status is not returned, so callers can only inspect the filled response.
     */
    public ApduResponse getRandom(int address) {
        ApduResponse resp = new ApduResponse();
        this.device.getSensorInfo(address, resp);
        return resp;
    }

    public int enterPiccMode() {
        Bundle bundle = new Bundle();
        // The mode value is passed as is under the "picccard-mode" key, and queryStatus's code is
        // returned.
        bundle.putInt("picccard-mode", 0x52);
        return this.service.queryStatus(bundle);
    }

    /**
     * out must be non-null because its length sizes the response buffer handed to processPinBlock.
     */
    public int calcDes(int mode, int num, byte[] data, byte[] out, int len) {
        ApduResponse resp = new ApduResponse(out, out.length);
        int tryCount = 0;
        int retcode = this.device.processPinBlock(mode, len, data, resp);
        // on failure retry up to 3 more times, pausing 100 ms before each attempt
        while (retcode < 0) {
            try {
                Thread.currentThread();
                Thread.sleep(100L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tryCount >= 3) break;
            retcode = this.device.processPinBlock(mode, len, data, resp);
            tryCount++;
        }
        // Only status 0 copies the reply, using the reply's own length, so out must be at least
        // that long.
        if (retcode == 0) {
            byte[] respData = resp.data;
            System.arraycopy(respData, 0, out, 0, respData.length);
        }
        return retcode;
    }

    public int getPedVersion() {
        return this.device.getVersion();
    }

    /**
     * Same copy-on-zero pattern as calcDes, but through computeHash with a single attempt and no
     * retry.
     */
    public int calcMac(int mode, int num, byte[] data, byte[] out, int len) {
        ApduResponse resp = new ApduResponse(out, out.length);
        int retcode = this.device.computeHash(mode, len, data, resp);
        if (retcode == 0) {
            byte[] respData = resp.data;
            System.arraycopy(respData, 0, out, 0, respData.length);
        }
        return retcode;
    }

    public int init(int mode) {
        // The same mode value is sent as both arguments of setTamperLevel.
        return this.device.setTamperLevel(mode, mode);
    }

    /**
     * General loader whose arguments map onto PedKeyInfo in order; the other loaders fill these
     * positions with fixed numbers. uiCallbackType serves as the check flag and also picks the
     * buffer. A value of 0 sends a fresh 5-byte buffer, while any other value sends aucCheckBufIn
     * as given, even when it is null. bufIn must be non-null because its length is logged.
     */
    public int loadKey(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int algthflag, int dstKeyLen, byte[] bufIn, int uiCallbackType, byte[] aucCheckBufIn) {
        byte[] kcvTemp;

        Logger.info(PedCommand.class, "PedWriteKey:");

        Logger.info(PedCommand.class, "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIdx + " algthflag:" + algthflag + " dstKeyLen:" + dstKeyLen + " bufInLen:" + bufIn.length);

        Logger.info(PedCommand.class, "mode:" + uiCallbackType);

        if (aucCheckBufIn != null) {
            String checkBufHex = HexUtil.toHexString(aucCheckBufIn, aucCheckBufIn.length);
            Logger.info(PedCommand.class, "aucCheckBufIn:" + checkBufHex);
        }

        if (uiCallbackType == 0) {
            kcvTemp = new byte[5];
        } else {
            kcvTemp = aucCheckBufIn;
        }

        PedKeyInfo keyInfo = new PedKeyInfo(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, algthflag, dstKeyLen, bufIn);
        PedKcvInfo kcvInfo = new PedKcvInfo(uiCallbackType, kcvTemp);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * iType and iIndex fill the destination positions, algthflag fills the srcKeyIdx position, and
     * 0 goes in the algthflag position. The length comes from keyBuf.length. type is sent as the
     * check flag whether or not KCVBuf is null.
     */
    public int loadWorkKey(int iType, int iIndex, int algthflag, byte[] keyBuf, int type, byte[] KCVBuf) {
        PedKeyInfo keyInfo = new PedKeyInfo(2, algthflag, iType, iIndex, 0, keyBuf.length, keyBuf);
        byte[] kcv = new byte[5];
        PedKcvInfo kcvInfo;

        if (KCVBuf != null) {
            kcvInfo = new PedKcvInfo(type, KCVBuf);
        } else {
            kcvInfo = new PedKcvInfo(type, kcv);
        }

        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * Plain write into dstKeyType 5, index 9, with no check value.
     */
    public int loadProtectKey(byte[] rawKey, int length) {
        byte[] kcvTemp = new byte[5];
        PedKeyInfo keyInfo = new PedKeyInfo(0, 0, 5, 9, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(0, kcvTemp);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * loadKeyPlain with algthflag 32 instead of 0.
     */
    public int loadSm4KeyPlain(int keyIndex, byte[] rawKey, int length) {
        byte[] kcvTemp = new byte[5];
        PedKeyInfo keyInfo = new PedKeyInfo(0, 0, 5, keyIndex, 32, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(0, kcvTemp);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * First copies rawKey into dstKeyType 5 at keyIndex + 1 with srcKeyIdx keyType; for example,
     * keyIndex 2 also writes index 3. It then writes dstKeyType 4 at keyIndex, and only this
     * second status is returned.
     */
    public int loadMacKeyByIndex(int keyType, int keyIndex, byte[] rawKey, int length, byte[] kcvBuf) {
        byte[] kcvTemp;
        int checkFlag;

        if (kcvBuf == null) {
            Logger.d(PedCommand.class, "PedWriteTAK 不校验 kcv");
            kcvTemp = new byte[5];
            checkFlag = 0;
        } else {
            Logger.d(PedCommand.class, "PedWriteTAK 校验 kcv");
            kcvTemp = kcvBuf;
            checkFlag = 1;
        }

        PedKeyInfo keyInfo = new PedKeyInfo(2, keyType, 4, keyIndex, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(checkFlag, kcvTemp);

        Logger.info(PedCommand.class, "[pedKeyInfo] = keyType:" + keyType + " keyIndex:" + keyIndex + " length:" + length);

        // Only the key type, index, length and PedKcvInfo's text form are logged, not rawKey.
        String serializeListPedKcvInfo = kcvInfo.toString();
        Logger.info(PedCommand.class, "[pedKcvInfo] = " + serializeListPedKcvInfo);

        writeKeyByIndex(keyType, keyIndex + 1, rawKey, length);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * Fixed-slot MAC load: copy to slot 11 through writeMasterKey, then dstKeyType 4, index 2.
     */
    public int loadMacKey(int keyType, byte[] rawKey, int length, byte[] kcvBuf) {
        byte[] kcvTemp;
        int checkFlag;

        if (kcvBuf == null) {
            Logger.d(PedCommand.class, "PedWriteTAK 不校验 kcv");
            kcvTemp = new byte[5];
            checkFlag = 0;
        } else {
            Logger.d(PedCommand.class, "PedWriteTAK 校验 kcv");
            kcvTemp = kcvBuf;
            checkFlag = 1;
        }

        PedKeyInfo keyInfo = new PedKeyInfo(2, keyType, 4, 2, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(checkFlag, kcvTemp);

        writeMasterKey(11, rawKey, length);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    public int loadMacKeyPlain(byte[] rawKey, int length) {
        PedKeyInfo keyInfo = new PedKeyInfo(0, 0, 4, 2, 0, length, rawKey);
        // Unlike the other plain loaders, this sends a null check buffer instead of a 5-byte one.
        PedKcvInfo kcvInfo = new PedKcvInfo(0, null);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * SM4 MAC form with algthflag 32. It copies to index keyType + 1 through writeKeyIndexSecure,
     * then writes dstKeyType 4 at index keyType with srcKeyIdx keyIndex.
     */
    public int loadSm4MacKeyByIndex(int keyIndex, int keyType, byte[] rawKey, int length, byte[] kcvBuf) {
        byte[] kcvTemp;
        int checkFlag;

        if (kcvBuf == null) {
            Logger.d(PedCommand.class, "PedWriteTAK 不校验 kcv");
            checkFlag = 0;
            kcvTemp = new byte[5];
        } else {
            Logger.d(PedCommand.class, "PedWriteTAK 校验 kcv");
            kcvTemp = kcvBuf;
            checkFlag = 1;
        }

        PedKeyInfo keyInfo = new PedKeyInfo(2, keyIndex, 4, keyType, 32, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(checkFlag, kcvTemp);

        writeKeyIndexSecure(keyIndex, keyType + 1, rawKey, length);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * Plain write into dstKeyType 5 at keyIndex, the same type every copy helper below targets.
     */
    public int loadKeyPlain(int keyIndex, byte[] rawKey, int length) {
        byte[] kcvTemp = new byte[5];
        PedKeyInfo keyInfo = new PedKeyInfo(0, 0, 5, keyIndex, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(0, kcvTemp);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * Copy helper for the non-SM4 ByIndex loaders. It always uses srcKeyType 2, dstKeyType 5 and
     * no check value.
     */
    public int writeKeyByIndex(int srcKeyIdx, int dstKeyIdx, byte[] rawKey, int length) {
        byte[] kcvTemp = new byte[5];
        PedKeyInfo keyInfo = new PedKeyInfo(2, srcKeyIdx, 5, dstKeyIdx, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(0, kcvTemp);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * Copy helper for the fixed-slot loaders, which pass 10, 11 and 12 from loadPinKey, loadMacKey
     * and loadTdKey. srcKeyIdx is always 1.
     */
    public int writeMasterKey(int keyIndex, byte[] rawKey, int length) {
        byte[] kcvTemp = new byte[5];
        PedKeyInfo keyInfo = new PedKeyInfo(2, 1, 5, keyIndex, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(0, kcvTemp);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * SM4 copy helper with algthflag 32. Its first argument fills the srcKeyIdx position and its
     * second the dstKeyIdx position.
     */
    public int writeKeyIndexSecure(int dstKeyIdx, int srcKeyIdx, byte[] rawKey, int length) {
        byte[] kcvTemp = new byte[5];
        PedKeyInfo keyInfo = new PedKeyInfo(2, dstKeyIdx, 5, srcKeyIdx, 32, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(0, kcvTemp);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * Plain write (srcKeyType 0) into dstKeyType 2 at keyIndex with no check value. The log
     * records only the index and length.
     */
    public int loadMainKey(byte[] rawKey, int keyIndex, int length) {
        byte[] kcvTemp = new byte[5];
        PedKeyInfo keyInfo = new PedKeyInfo(0, 0, 2, keyIndex, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(0, kcvTemp);

        Logger.d(PedCommand.class, "PedWriteTMK PedKeyInfo = keyIndex:" + keyIndex + " length:" + length);

        String serializeListPedKcvInfo = kcvInfo.toString();
        Logger.d(PedCommand.class, "PedWriteTMK PedKcvInfo = " + serializeListPedKcvInfo);

        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    public int loadMainKeyWithCheck(byte[] rawKey, int keyType, int length, byte[] kcvBuf) {
        byte[] kcvTemp;
        int checkFlag;

        if (kcvBuf == null) {
            Logger.d(PedCommand.class, "PedWriteTMK 不校验 kcv");
            kcvTemp = new byte[5];
            checkFlag = 0;
        } else {
            Logger.d(PedCommand.class, "PedWriteTMK 校验 kcv");
            kcvTemp = kcvBuf;
            checkFlag = 1;
        }

        // Writes into dstKeyType 2 at the index given as keyType, with srcKeyType 2 and srcKeyIdx
        // 64. The device result is logged before it is returned.
        PedKeyInfo keyInfo = new PedKeyInfo(2, 64, 2, keyType, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(checkFlag, kcvTemp);

        Logger.info(PedCommand.class, "[pedKeyInfo] = keyType:" + keyType + " length:" + length);

        String serializeListPedKcvInfo = kcvInfo.toString();
        Logger.info(PedCommand.class, "[pedKcvInfo] = " + serializeListPedKcvInfo);

        int result = this.device.bindCallback(keyInfo, kcvInfo);
        Logger.info(PedCommand.class, "[PedWriteTMK] = " + result);
        return result;
    }

    public int loadMainKeyWithCheckNew(byte[] rawKey, int keyType, int length, byte[] kcvBuf) {
        byte[] kcvTemp;
        int checkFlag;

        if (kcvBuf == null) {
            Logger.d(PedCommand.class, "PedWriteTMK 不校验 kcv");
            kcvTemp = new byte[5];
            checkFlag = 0;
        } else {
            Logger.d(PedCommand.class, "PedWriteTMK 校验 kcv");
            kcvTemp = kcvBuf;
            checkFlag = 1;
        }

        // Differs from loadMainKeyWithCheck only in the source pair (1, 1) and in logging nothing
        // after the check choice.
        PedKeyInfo keyInfo = new PedKeyInfo(1, 1, 2, keyType, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(checkFlag, kcvTemp);

        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    public int loadSm4MainKey(byte[] rawKey, int keyIndex, int length) {
        byte[] kcvTemp = new byte[5];
        // SM4 form of loadMainKey: algthflag 32, no check value and no logging.
        PedKeyInfo keyInfo = new PedKeyInfo(0, 0, 2, keyIndex, 32, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(0, kcvTemp);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * The check flag is 0 with the zero buffer and 1 when kcvBuf is sent.
     */
    public int loadSm4MainKeyWithCheck(byte[] rawKey, int keyType, int length, byte[] kcvBuf) {
        byte[] kcvTemp;
        int checkFlag;

        if (kcvBuf == null) {
            Logger.d(PedCommand.class, "PedWriteTMK 不校验 kcv");
            kcvTemp = new byte[5];
            checkFlag = 0;
        } else {
            Logger.d(PedCommand.class, "PedWriteTMK 校验 kcv");
            kcvTemp = kcvBuf;
            checkFlag = 1;
        }

        // Same source pair (1, 1) as loadMainKeyWithCheckNew, with algthflag 32.
        PedKeyInfo keyInfo = new PedKeyInfo(1, 1, 2, keyType, 32, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(checkFlag, kcvTemp);

        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * PIN counterpart of loadMacKeyByIndex. It makes the same keyIndex + 1 copy through
     * writeKeyByIndex, then writes dstKeyType 3 at keyIndex.
     */
    public int loadPinKeyByIndex(int keyType, int keyIndex, byte[] rawKey, int length, byte[] kcvBuf) {
        byte[] kcvTemp;
        int checkFlag;

        if (kcvBuf == null) {
            Logger.d(PedCommand.class, "PedWriteTPK 不校验 kcv");
            kcvTemp = new byte[5];
            checkFlag = 0;
        } else {
            Logger.d(PedCommand.class, "PedWriteTPK 校验 kcv");
            kcvTemp = kcvBuf;
            checkFlag = 1;
        }

        PedKeyInfo keyInfo = new PedKeyInfo(2, keyType, 3, keyIndex, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(checkFlag, kcvTemp);

        Logger.info(PedCommand.class, "[pedKeyInfo] = keyType:" + keyType + " keyIndex:" + keyIndex + " length:" + length);

        String serializeListPedKcvInfo = kcvInfo.toString();
        Logger.info(PedCommand.class, "[pedKcvInfo] = " + serializeListPedKcvInfo);

        writeKeyByIndex(keyType, keyIndex + 1, rawKey, length);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * Copies to slot 10 through writeMasterKey, then writes dstKeyType 3, index 1.
     */
    public int loadPinKey(int keyType, byte[] rawKey, int length, byte[] kcvBuf) {
        byte[] kcvTemp;
        int checkFlag;

        if (kcvBuf == null) {
            Logger.d(PedCommand.class, "PedWriteTPK 不校验 kcv");
            kcvTemp = new byte[5];
            checkFlag = 0;
        } else {
            Logger.d(PedCommand.class, "PedWriteTPK 校验 kcv");
            kcvTemp = kcvBuf;
            checkFlag = 1;
        }

        PedKeyInfo keyInfo = new PedKeyInfo(2, keyType, 3, 1, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(checkFlag, kcvTemp);

        writeMasterKey(10, rawKey, length);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * SM4 PIN form: copies to index keyType + 1 through writeKeyIndexSecure, then writes
     * dstKeyType 3 at keyType with algthflag 32.
     */
    public int loadSm4PinKeyByIndex(int keyIndex, int keyType, byte[] rawKey, int length, byte[] kcvBuf) {
        byte[] kcvTemp;
        int checkFlag;

        if (kcvBuf == null) {
            Logger.d(PedCommand.class, "PedWriteTPK 不校验 kcv");
            checkFlag = 0;
            kcvTemp = new byte[5];
        } else {
            Logger.d(PedCommand.class, "PedWriteTPK 校验 kcv");
            kcvTemp = kcvBuf;
            checkFlag = 1;
        }

        PedKeyInfo keyInfo = new PedKeyInfo(2, keyIndex, 3, keyType, 32, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(checkFlag, kcvTemp);

        writeKeyIndexSecure(keyIndex, keyType + 1, rawKey, length);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }

    /**
     * dstKeyType 6 form of the ByIndex pattern. For example, keyType 1 with keyIndex 4 first
     * copies into dstKeyType 5, index 5, from srcKeyIdx 1, then writes dstKeyType 6, index 4.
     */
    public int loadTdKeyByIndex(int keyType, int keyIndex, byte[] rawKey, int length, byte[] kcvBuf) {
        byte[] kcvTemp;
        int checkFlag;

        if (kcvBuf == null) {
            Logger.d(PedCommand.class, "PedWriteTRK 不校验 kcv");
            kcvTemp = new byte[5];
            checkFlag = 0;
        } else {
            Logger.d(PedCommand.class, "PedWriteTRK 校验 kcv");
            kcvTemp = kcvBuf;
            checkFlag = 1;
        }

        PedKeyInfo keyInfo = new PedKeyInfo(2, keyType, 6, keyIndex, 0, length, rawKey);
        PedKcvInfo kcvInfo = new PedKcvInfo(checkFlag, kcvTemp);

        Logger.info(PedCommand.class, "[pedKeyInfo] = keyType:" + keyType + " keyIndex:" + keyIndex + " length:" + length);

        String serializeListPedKcvInfo = kcvInfo.toString();
        Logger.info(PedCommand.class, "[pedKcvInfo] = " + serializeListPedKcvInfo);

        writeKeyByIndex(keyType, keyIndex + 1, rawKey, length);
        return this.device.bindCallback(keyInfo, kcvInfo);
    }
}
