package mc;

/**
 * Stand-in for the Bluetooth printer SDK's card-reader device (kept under the SDK's obfuscated
 * name); it only keeps its listener.
 */
public class e_2 {

    private qc.a_2 listener;

    public void i(qc.a_2 listener) {
        this.listener = listener;
    }
}
