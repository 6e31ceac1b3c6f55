/*
 * Checks key loading, MAC and data encryption on the pinpad against a local two-key 3DES built on
 * javax.crypto, and the key-owner records. The main key is loaded first, then the MAC key
 * encrypted under it, whose check value must match before MAC and encryption use it.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import beldelio.HexUtil;

@RunWith(RobolectricTestRunner.class)
public class PinpadBinderTest {

    private static byte[] bytes(String hex) {
        return HexUtil.hexToBytes(hex, hex.length());
    }

    private static String hex(byte[] data) {
        return HexUtil.toHexString(data, data.length);
    }

    /** Two-key 3DES (K1 K2 K1) in ECB, or in CBC from a zero vector. */
    private static byte[] des3(String key, byte[] data, boolean cbc) throws Exception {
        Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
        // A 32-hex-character key gets its first 16 characters appended, giving 48 characters, 24
        // bytes laid out K1 K2 K1 as DESede needs.
        SecretKeySpec spec = new SecretKeySpec(bytes(key + key.substring(0, 16)), "DESede");
        if (cbc) {
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[8]));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, spec);
        }
        return cipher.doFinal(data);
    }

    @Test
    public void loadedMacKeyComputesMacAndEncryptsData() throws Exception {
        PinpadBinder pinpad = Devices.start().getPinpad();
        String tmk = "1111111111111111FEDCBA9876543210";
        String tak = "0123456789ABCDEFFEDCBA9876543210";
        // The MAC key is handed to the pinpad encrypted under the main key in ECB.
        String encryptedTak = hex(des3(tmk, bytes(tak), false));
        // The check value is the first 8 hex characters, 4 bytes, of one block of zeros encrypted
        // under the MAC key.
        String kcv = hex(des3(tak, new byte[8], false)).substring(0, 8);

        assertTrue(pinpad.loadMainKey(1, tmk));
        // A wrong check value must be refused before the right one is accepted.
        assertFalse(pinpad.loadMacKey(encryptedTak, "00000000"));
        assertTrue(pinpad.loadMacKey(encryptedTak, kcv));

        String data = "0102030405060708090A0B0C0D0E0F10";
        byte[] cbc = des3(tak, bytes(data), true);
        // For 16 bytes of data CBC gives 32 hex characters; substring(16) keeps the last 8-byte
        // block, which is the expected MAC.
        assertEquals(hex(cbc).substring(16), pinpad.calcMAC(data, 0));
        assertEquals(hex(des3(tak, bytes(data), false)), pinpad.encryptData(3, data));
    }

    @Test
    public void aDeletedKeyOwnerStaysDeleted() throws Exception {
        PinpadBinder pinpad = Devices.start().getPinpad();

        assertTrue(pinpad.addKeyOwner(7, 7, 4, "com.example.other"));
        // While another package owns the key at these indexes this app's permission check fails,
        // and it passes again once that owner is deleted.
        assertFalse(pinpad.OwnerPermission(7, 7, 4));
        assertTrue(pinpad.deleteKeyOwner(7, 7, 4, "com.example.other"));
        assertTrue(pinpad.OwnerPermission(7, 7, 4));
    }
}
