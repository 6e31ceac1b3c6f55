package mc;

/**
 * Stand-in for a device class of the Bluetooth printer SDK (kept under the SDK's obfuscated name)
 * that PrinterController creates and does not use.
 */
public class b_2 {
}
