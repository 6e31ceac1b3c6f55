/*
 * Stores strings as UTF-8 files named kind_keyType_keyId in a keys folder under
 * ReadState.dataPath: "key" files hold a key's value as given, and "owner" files hold an owner
 * list serialized by ObjectStringCodec. Reads return null when the file is absent or an
 * IOException occurs. Writes create the folder first and report an IOException as false. For keyId
 * 3 and keyType 1, the key file is "key_1_3", with the type before the id.
 */
package beldelio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import config.ReadState;

/**
 * Keeps the PIN pad's key values (hex, by key id and key type) and the apps that own each key,
 * one file each under ReadState.dataPath/keys.
 */
public class KeyStoreUtil {
    private static File file(String kind, int keyId, int keyType) {
        // dataPath already ends in "/", so this is the folder data/keys.
        return new File(ReadState.dataPath + "keys", kind + "_" + keyType + "_" + keyId);
    }

    private static String read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length, so the whole file is read into one array.
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                // A single read may return fewer bytes than asked, so the loop continues until the
                // buffer is full.
                n += in.read(data, n, data.length - n);
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean write(File file, String text) {
        // mkdirs lets the first save succeed before the keys folder exists; FileOutputStream then
        // replaces any earlier content.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getKey(int keyId, int keyType) {
        return read(file("key", keyId, keyType));
    }

    public static boolean saveKey(int keyId, int keyType, String value) {
        return write(file("key", keyId, keyType), value);
    }

    /** Null when the key has no owner list. */
    public static List<Object> getOwners(int keyId, int keyType) {
        String text = read(file("owner", keyId, keyType));
        if (text == null) {
            return null;
        }
        // A file of zero or one character gives an empty list without parsing, while a missing
        // file gives null, so callers can tell "no owners" from "no list".
        return text.length() > 1 ? ObjectStringCodec.parseList(text) : new ArrayList<Object>();
    }

    public static boolean saveOwners(int keyId, int keyType, List<Object> owners) {
        return write(file("owner", keyId, keyType), ObjectStringCodec.serializeList(owners));
    }
}
