package mc;

/**
 * Stand-in for the Bluetooth printer SDK's device exception (kept under the SDK's obfuscated name).
 */
public class d_2 extends Exception {

    public d_2(String message) {
        super(message);
    }
}
