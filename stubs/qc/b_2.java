package qc;

/**
 * Stand-in for a listener interface of the Bluetooth printer SDK (kept under the SDK's own
 * obfuscated name); the printer stand-in raises no events, so it has no methods.
 */
public interface b_2 {
}
