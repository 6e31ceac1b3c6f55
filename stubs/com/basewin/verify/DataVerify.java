// Stand-in for the vendor's SDK record service: it keeps the info (c) and warning (d) records the
// app sends once started (b).
package com.basewin.verify;

import java.util.ArrayList;
import java.util.List;

public class DataVerify {
    private static DataVerify instance;

    private final List<String> records = new ArrayList<>();
    private boolean started;

    public static synchronized DataVerify a() {
        if (instance == null) {
            instance = new DataVerify();
        }
        return instance;
    }

    public void b() {
        started = true;
    }

    public void c(String info) {
        record(info);
    }

    public void d(String warning) {
        record(warning);
    }

    private synchronized void record(String text) {
        if (started) {
            records.add(text);
        }
    }

    public synchronized List<String> records() {
        return new ArrayList<>(records);
    }
}
