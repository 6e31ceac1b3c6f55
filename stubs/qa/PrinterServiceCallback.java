package qa;

/**
 * Stand-in for the built-in printer library's connection callback.
 */
public abstract class PrinterServiceCallback {

    protected abstract void onConnected(IPrinterService service);

    protected abstract void onDisconnected();
}
