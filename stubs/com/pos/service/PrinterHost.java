// Stand-in for the vendor's printer service ("com.pos.service.printer") with one built-in printer,
// 384 dots wide, paper loaded. It records what it is asked to print: the text and picture files
// of each job, in order, once the job is started; then it reports the job printed.
package com.pos.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import printer.IPosPrinter;
import printer.IPrinterCallback;
import printer.PrintRequest;
import printer.PrinterService;
import printer.PrinterSettings;
import printer.PrinterState;

public class PrinterHost extends PrinterService.Stub {
    private final Printer printer = new Printer();

    /** Each printed item: "text:" and the text, or "bitmap:" and the file's path. */
    public static List<String> printed() {
        return ((PrinterHost) PosServices.getService("com.pos.service.printer")).printer.printed();
    }

    @Override
    public int getPrinterStatus() {
        return 1;
    }

    @Override
    public void sendRequest(int request, PrintRequest printRequest) {
        printRequest.xPixels = 384;
        printRequest.paperStatus = 1;
    }

    @Override
    public IPosPrinter open(int deviceName, IBinder client) {
        return printer;
    }

    static class Printer implements IPosPrinter {
        private final List<String> job = new ArrayList<>();
        private final List<String> printed = new ArrayList<>();
        private final Bundle parameters = new Bundle();
        private IPrinterCallback callback;
        private int status;

        synchronized List<String> printed() {
            return new ArrayList<>(printed);
        }

        @Override
        public void registerCallback(IPrinterCallback callback) {
            this.callback = callback;
        }

        @Override
        public synchronized int printLine(String text) {
            job.add("text:" + text + "\n");
            return 0;
        }

        @Override
        public synchronized int printRaw(String text) {
            job.add("text:" + text);
            return 0;
        }

        @Override
        public synchronized int addBitmap(String path) {
            job.add("bitmap:" + path);
            return 0;
        }

        @Override
        public int startPrint() throws RemoteException {
            synchronized (this) {
                printed.addAll(job);
                job.clear();
                status = 1;
            }
            if (callback != null) {
                callback.onStatusChanged(status, 0);
            }
            return 0;
        }

        @Override
        public int getDeviceState() {
            return status;
        }

        @Override
        public int queryState(PrinterState state) {
            state.status = status;
            return 0;
        }

        @Override
        public Bundle getParameters() {
            return new Bundle(parameters);
        }

        @Override
        public void setParameters(Bundle values) {
            parameters.putAll(values);
        }

        @Override
        public void setSettings(PrinterSettings settings) {
        }

        @Override
        public int getPaperState() {
            return 1;
        }

        @Override
        public int measureText(String text) {
            return text.length() * parameters.getInt("font-size", 24) / 2;
        }

        @Override
        public int setMode(int mode, int data1, int data2) {
            return 0;
        }
    }
}
