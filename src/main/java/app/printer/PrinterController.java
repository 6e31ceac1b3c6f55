/*
 * Sends formatted text and a paper-cut command to a connected printer and manages connecting and
 * disconnecting through the connection object f_2. The constructor passes the controller to the
 * connection through l, j, k and i and to the discoverer through i, matching the interfaces it
 * implements, and loads the printer manager, falling back to d if e throws. connectPrinter must
 * run first: it records the printer in the manager, then opens the connection, and printText and
 * cutPaper send nothing and return false while connection.e() reports false. Every command string
 * is built from PrinterCommands pieces and sent with connection.m(2, ...).
 */
package app.printer;

import android.content.Context;

import mc.f_2;
import mc.g_2;

import qc.c_2;
import qc.d_2;
import qc.e_2;

/**
 * Style and font flag fields are bit masks, so callers combine them with OR; for example
 * BOLD_STYLE | INVERSE_STYLE gives 5.
 */
public class PrinterController implements c_2, d_2, e_2, qc.b_2, qc.a_2 {

    // Bits of printText's styleFlags
    public static int BOLD_STYLE = 1;
    public static int UNDERLINE_STYLE = 2;
    public static int INVERSE_STYLE = 4;

    // Bits of printText's fontFlags
    public static int DOUBLE_WIDTH = 1;
    public static int DOUBLE_HEIGHT = 2;
    public static int CONDENSED = 4;
    public static int EMPHASIS = 8;
    public static int ROTATED = 16;
    public static int REVERSED = 32;

    private Context context = null;
    private u2.a_2 printerManager = null;
    private f_2 connection = null;
    private mc.e_2 discoverer = null;

    /**
     * Listener hookup happens before printerManager is created, and the e call runs inside try so
     * that any exception switches to d instead of failing construction.
     */
    public PrinterController(Context context) {
        this.context = context;
        connection = new f_2(this.context);
        connection.l(this);
        connection.j(this);
        connection.k(this);
        connection.i(this);
        discoverer = new mc.e_2();
        discoverer.i(this);
        new g_2();
        new mc.b_2();
        printerManager = new u2.a_2(this.context);
        try {
            printerManager.e();
        } catch (Exception e) {
            printerManager.d();
        }
    }

    /**
     * Returns the first listed model name contained anywhere in the given string, checked in the
     * order written, and falls back to "SPP-R200II" when none match; a null argument throws from
     * indexOf. The SPP-R200II branch checks the character at index 10, which follows the
     * ten-character model name only when the string starts with it: "SPP-R200III" has 'I' there
     * and becomes "SPP-R200III", while "SPP-R200II" is too short and keeps the default name.
     */
    private String detectModel(String deviceName) {
        String modelName = "SPP-R200II";

        if ( deviceName.indexOf("SPP-R200II") >= 0 ) {
            if( deviceName.length() > 10 && deviceName.substring( 10, 11 ).equals( "I" ) ) {
                modelName = "SPP-R200III";
            }
        } else if ( deviceName.indexOf("SPP-R210") >= 0 ) {
            modelName = "SPP-R210";
        } else if ( deviceName.indexOf("SPP-R215") >= 0 ) {
            modelName = "SPP-R215";
        } else if ( deviceName.indexOf("SPP-R220") >= 0 ) {
            modelName = "SPP-R220";
        } else if ( deviceName.indexOf("SPP-R300") >= 0 ) {
            modelName = "SPP-R300";
        } else if ( deviceName.indexOf("SPP-R310") >= 0 ) {
            modelName = "SPP-R310";
        } else if ( deviceName.indexOf("SPP-R318") >= 0 ) {
            modelName = "SPP-R318";
        } else if ( deviceName.indexOf("SPP-R400") >= 0 ) {
            modelName = "SPP-R400";
        } else if ( deviceName.indexOf("SPP-R410") >= 0 ) {
            modelName = "SPP-R410";
        } else if ( deviceName.indexOf("SPP-R418") >= 0 ) {
            modelName = "SPP-R418";
        } else if ( deviceName.indexOf("SRP-350III") >= 0 ) {
            modelName = "SRP-350III";
        } else if ( deviceName.indexOf("SRP-352III") >= 0 ) {
            modelName = "SRP-352III";
        } else if ( deviceName.indexOf("SRP-350plusIII") >= 0 ) {
            modelName = "SRP-350plusIII";
        } else if ( deviceName.indexOf("SRP-352plusIII") >= 0 ) {
            modelName = "SRP-352plusIII";
        }  else if ( deviceName.indexOf("SRP-380") >= 0 ) {
            modelName = "SRP-380";
        } else if ( deviceName.indexOf("SRP-382") >= 0 ) {
            modelName = "SRP-382";
        } else if ( deviceName.indexOf("SRP-383") >= 0 ) {
            modelName = "SRP-383";
        } else if ( deviceName.indexOf("SRP-340II") >= 0 ) {
            modelName = "SRP-340II";
        } else if ( deviceName.indexOf("SRP-342II") >= 0 ) {
            modelName = "SRP-342II";
        } else if ( deviceName.indexOf("SRP-Q300") >= 0 ) {
            modelName = "SRP-Q300";
        } else if ( deviceName.indexOf("SRP-Q302") >= 0 ) {
            modelName = "SRP-Q302";
        } else if ( deviceName.indexOf("SRP-QE300") >= 0 ) {
            modelName = "SRP-QE300";
        } else if ( deviceName.indexOf("SRP-QE302") >= 0 ) {
            modelName = "SRP-QE302";
        } else if ( deviceName.indexOf("SRP-E300") >= 0 ) {
            modelName = "SRP-E300";
        } else if ( deviceName.indexOf("SRP-E302") >= 0 ) {
            modelName = "SRP-E302";
        } else if ( deviceName.indexOf("SRP-330II") >= 0 ) {
            modelName = "SRP-330II";
        } else if ( deviceName.indexOf("SRP-332II") >= 0 ) {
            modelName = "SRP-332II";
        } else if ( deviceName.indexOf("SRP-S300") >= 0 ) {
            modelName = "SRP-S300";
        } else if ( deviceName.indexOf("SRP-F310II") >= 0 ) {
            modelName = "SRP-F310II";
        } else if ( deviceName.indexOf("SRP-F312II") >= 0 ) {
            modelName = "SRP-F312II";
        } else if ( deviceName.indexOf("SRP-F313II") >= 0 ) {
            modelName = "SRP-F313II";
        } else if ( deviceName.indexOf("SRP-275III") >= 0 ) {
            modelName = "SRP-275III";
        } else if ( deviceName.indexOf("BK3-3") >= 0 ) {
            modelName = "BK3-3";
        } else if ( deviceName.indexOf("MSR") >= 0 ) {
            modelName = "MSR";
        } else if ( deviceName.indexOf("SmartCardRW") >= 0 ) {
            modelName = "SmartCardRW";
        } else if ( deviceName.indexOf("CashDrawer") >= 0 ) {
            modelName = "CashDrawer";
        }

        return modelName;
    }

    // Replaces any stored entry for this address with a new one
    private boolean registerPrinter(int interfaceType, String address, int portNumber, String modelName) {
        boolean result = false;
        try {
            // Every stored entry whose T value equals the address is removed through f, so
            // repeated registration of one address leaves a single entry.
            for (nc.d_2 printer : printerManager.c()) {
                if (printer.T().equals(address)) {
                    printerManager.f(printer.T());
                }
            }
            // The model string stored here comes from detectModel run on the address, while the
            // caller's modelName is passed separately as the last argument to a.
            String newModelName = detectModel(address);
            printerManager.a(address, portNumber, newModelName, interfaceType, modelName);
            printerManager.g();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true only if the connection reports e true and m does not throw; otherwise nothing
     * is sent and false is returned.
     */
    public boolean cutPaper() {
        boolean result = false;
        try {
            if (connection.e()) {
                // String.format fills %d with 90, producing the prefix followed by "90fP".
                String command =
                        PrinterCommands.escapePrefix +
                                String.format("%dfP", 90);
                connection.m(2, command);
                result = true;
            }
        } catch (mc.d_2 e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds one string of prefixes and sends it with the text appended last, so the formatting
     * applies to this text. Order is fixed: buildCommand(0) first, then style bits (bold 4,
     * underline 5, inverse 6), then font bits (double width 1, double height 2, condensed 3,
     * emphasis 7, rotated 9, reversed 11), then a justification pair. Example: styleFlags 1,
     * fontFlags 2, justification 3 gives prefix "N", "lA", "bM", "3hC", "3vC", then the text.
     */
    public boolean printText(String text, int styleFlags, int fontFlags, int justification) {
        boolean result = false;
        try {
            if (connection.e()) {
                String cmd = PrinterCommands.buildCommand(0);

                if ((styleFlags & BOLD_STYLE) == BOLD_STYLE)
                    cmd += PrinterCommands.buildCommand(4);

                if ((styleFlags & UNDERLINE_STYLE) == UNDERLINE_STYLE)
                    cmd += PrinterCommands.buildCommand(5);

                if ((styleFlags & INVERSE_STYLE) == INVERSE_STYLE)
                    cmd += PrinterCommands.buildCommand(6);

                if ((fontFlags & DOUBLE_WIDTH) == DOUBLE_WIDTH)
                    cmd += PrinterCommands.buildCommand(1);

                if ((fontFlags & DOUBLE_HEIGHT) == DOUBLE_HEIGHT)
                    cmd += PrinterCommands.buildCommand(2);

                if ((fontFlags & CONDENSED) == CONDENSED)
                    cmd += PrinterCommands.buildCommand(3);

                if ((fontFlags & EMPHASIS) == EMPHASIS)
                    cmd += PrinterCommands.buildCommand(7);

                if ((fontFlags & ROTATED) == ROTATED)
                    cmd += PrinterCommands.buildCommand(9);

                if ((fontFlags & REVERSED) == REVERSED)
                    cmd += PrinterCommands.buildCommand(11);

                // Justification n from 2 to 8 appends commands 16+n and 24+n; 1 and every other
                // value, including 0 and negatives, share the default pair 17 and 25.
                switch (justification) {
                    case 1:
                    default:
                        cmd += PrinterCommands.buildCommand(17);
                        cmd += PrinterCommands.buildCommand(25);
                        break;
                    case 2:
                        cmd += PrinterCommands.buildCommand(18);
                        cmd += PrinterCommands.buildCommand(26);
                        break;
                    case 3:
                        cmd += PrinterCommands.buildCommand(19);
                        cmd += PrinterCommands.buildCommand(27);
                        break;
                    case 4:
                        cmd += PrinterCommands.buildCommand(20);
                        cmd += PrinterCommands.buildCommand(28);
                        break;
                    case 5:
                        cmd += PrinterCommands.buildCommand(21);
                        cmd += PrinterCommands.buildCommand(29);
                        break;
                    case 6:
                        cmd += PrinterCommands.buildCommand(22);
                        cmd += PrinterCommands.buildCommand(30);
                        break;
                    case 7:
                        cmd += PrinterCommands.buildCommand(23);
                        cmd += PrinterCommands.buildCommand(31);
                        break;
                    case 8:
                        cmd += PrinterCommands.buildCommand(24);
                        cmd += PrinterCommands.buildCommand(32);
                        break;
                }

                connection.m(2, cmd + text);
                result = true;
            }
        } catch (mc.d_2 e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Always returns true, even when the connection reports d false and nothing is done or when an
     * mc.d_2 exception is caught and printed.
     */
    public boolean disconnect() {
        boolean result = true;
        try {
            if (connection.d()) {
                // g(false) is called before b, the reverse of connectPrinter, which calls g(true)
                // after connecting.
                connection.g(false);
                connection.b();
            }
        } catch (mc.d_2 e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Registers the printer with port number 2 before connecting; the connection steps then run in
     * a fixed order of f with the address, a with 5000, g(true) and n with the cache flag.
     */
    public boolean connectPrinter(int interfaceType, String address, String modelName, boolean usePrinterCache) {
        if (!registerPrinter(interfaceType, address, 2, modelName)) {
            return false;
        }
        try {
            connection.f(address);
            connection.a(5000);
            connection.g(true);
            connection.n(usePrinterCache);
        } catch (mc.d_2 e) {
            // On any mc.d_2 failure during connecting, b is called to tear the connection down,
            // and a second failure there is only printed, so the method still returns false.
            e.printStackTrace();
            try {
                connection.b();
            } catch (mc.d_2 disconnectException) {
                disconnectException.printStackTrace();
            }
            return false;
        }
        return true;
    }

}
