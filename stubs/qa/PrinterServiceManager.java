package qa;

import android.content.Context;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the built-in printer library: bind hands the callback a printer that records the
 * text and the raw bytes it is sent ({@link #printed}, {@link #sent}).
 */
public class PrinterServiceManager {

    public static final StringBuilder printed = new StringBuilder();
    public static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private static final PrinterServiceManager INSTANCE = new PrinterServiceManager();

    public static PrinterServiceManager getInstance() {
        return INSTANCE;
    }

    public void bind(Context context, PrinterServiceCallback callback) throws PrinterServiceException {
        if (context == null) {
            throw new PrinterServiceException("no context");
        }
        callback.onConnected(new IPrinterService() {
            @Override
            public void printText(String text, Object cb) {
                printed.append(text);
            }

            @Override
            public void sendRawData(byte[] data, Object cb) {
                sent.write(data, 0, data.length);
            }

            @Override
            public void setPrinterStyle(int key, int value) {
            }

            @Override
            public void requestStatus(Object cb) {
            }

            @Override
            public void requestCancel(Object cb) {
            }

            @Override
            public void abort(int lines, Object cb) {
                for (int i = 0; i < lines; i++) printed.append('\n');
            }
        });
    }

    /** Whether the bound service has a printer. */
    public boolean register(IPrinterService service) throws PrinterServiceException {
        if (service == null) {
            throw new PrinterServiceException("no printer");
        }
        return true;
    }
}
