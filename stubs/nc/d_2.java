package nc;

/**
 * Stand-in for an entry of the Bluetooth printer SDK's device config (kept under the SDK's
 * obfuscated names): T is its logical name.
 */
public class d_2 {

    private final String logicalName;

    public d_2(String logicalName) {
        this.logicalName = logicalName;
    }

    public String T() {
        return logicalName;
    }
}
