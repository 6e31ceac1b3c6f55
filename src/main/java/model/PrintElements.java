/*
 * Keeps the units of a single print job in one static list, so the job is shared by the whole
 * process.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The units of the print job being built.
 */
public class PrintElements {
    /**
     * It is never reset on its own, so clear() must run before a new job is built, or the earlier
     * job's units are printed again.
     */
    private static final List<PrintElement> elements = new ArrayList<>();

    public static void add(PrintElement element) {
        elements.add(element);
    }

    public static PrintElement get(int index) {
        return elements.get(index);
    }

    public static int size() {
        return elements.size();
    }

    public static void clear() {
        elements.clear();
    }
}
