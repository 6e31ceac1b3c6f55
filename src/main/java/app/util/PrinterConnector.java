/*
 * Keeps one shared connection to a printer service obtained through PrinterServiceManager. connect
 * binds with the callback field; onConnected stores the service and registers it, and
 * onDisconnected clears it and resets state. Each request method first checks the stored service
 * and does nothing until a bind has connected, so connect must run before printing. printText sets
 * the bold and underline styles before sending the text, and falls back to raw command bytes when
 * a style call fails.
 */
package app.util;

import android.content.Context;
import android.os.RemoteException;

import qa.IPrinterService;
import qa.PrinterServiceCallback;
import qa.PrinterServiceException;
import qa.PrinterServiceManager;

public class PrinterConnector {
    /**
     * Null before onConnected and after onDisconnected; every request method tests it first.
     */
    private IPrinterService service;
    /**
     * Kept in a field so that bind gets this one instance and its callbacks update this singleton.
     */
    private PrinterServiceCallback serviceCallback = new PrinterServiceCallback() {
        @Override
        protected void onConnected(IPrinterService connectedService) {
            PrinterConnector.this.service = connectedService;
            PrinterConnector.this.registerService(connectedService);
        }

        @Override
        protected void onDisconnected() {
            PrinterConnector.this.service = null;
            PrinterConnector.this.state = PrinterConnector.DEFAULT_STATE;

        }
    };
    /**
     * Starts at 0; this class writes it only on disconnect, setting it to DEFAULT_STATE.
     */
    public int state;
    public static int DEFAULT_STATE = 3;

    /**
     * A registration failure is only printed, and the service stays stored, so requests still go
     * to it.
     */
    private void registerService(IPrinterService service) {
        try {
            PrinterServiceManager.getInstance().register(service);
        } catch (PrinterServiceException exception) {
            exception.printStackTrace();
        }
    }

    private static PrinterConnector INSTANCE = new PrinterConnector();

    private PrinterConnector() {
    }

    public static PrinterConnector getInstance() {
        return INSTANCE;
    }

    private void handleRemoteError(RemoteException e) {

    }


    public void requestStatus() {
        if (this.service == null) {
            return;
        } else {
            try {
                this.service.requestStatus(null);
            } catch (RemoteException e) {
                handleRemoteError(e);
            }
        }
    }

    /**
     * If the cancel call fails remotely, abort is tried instead; abort does its own null check.
     */
    public void requestCancel() {
        if (this.service == null) {
            return;
        } else {
            try {
                this.service.requestCancel(null);
            } catch (RemoteException e) {
                abort();
            }
        }
    }

    /**
     * A bind failure is only printed; service then stays null and every request silently does
     * nothing.
     */
    public void connect(Context context) {
        try {
            PrinterServiceManager.getInstance().bind(context, this.serviceCallback);
        } catch (PrinterServiceException exception) {
            exception.printStackTrace();
        }
    }


    public void abort() {
        if (this.service == null) {
            return;
        } else {
            try {
                this.service.abort(3, null);
            } catch (RemoteException e) {
                handleRemoteError(e);
            }
        }
    }

    /**
     * Example: bold=true, underline=false calls setPrinterStyle(1002, 1), then
     * setPrinterStyle(1003, 2), then printText. If the raw bold fallback also fails, the method
     * returns without printing.
     */
    public void printText(String text, float fontSize, boolean bold, boolean underline) {
        IPrinterService printerService;
        if (this.service != null) {
            int i;
            try {
                printerService = this.service;
                printerService.setPrinterStyle(1002, bold ? 1 : 2);
            } catch (RemoteException e1) {
                // Fall back to raw commands when the style call fails
                if (bold) {
                    try {
                        this.service.sendRawData(PrinterCommands.boldOn(), null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    try {
                        this.service.sendRawData(PrinterCommands.boldOff(), null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
            // The outer try covers both the underline fallback and printText, so a failed raw
            // underline command skips the text and is only printed.
            try {
                try {
                    printerService = this.service;
                    if (underline) {
                        i = 1;
                    } else {
                        i = 2;
                    }
                    printerService.setPrinterStyle(1003, i);
                } catch (RemoteException e) {
                    if (underline) {

                        this.service.sendRawData(PrinterCommands.underlineOn(), null);
                    } else {

                        this.service.sendRawData(PrinterCommands.underlineOff(), null);
                    }
                }
                this.service.printText(text, null);
            } catch (RemoteException e) {

                e.printStackTrace();
            }

        }
    }
}
