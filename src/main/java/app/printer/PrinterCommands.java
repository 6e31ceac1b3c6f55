/*
 * Builds the printer control strings used by PrinterController, each made of the shared two-byte
 * escapePrefix followed by a short ASCII code picked by an integer command number. buildCommand is
 * the only lookup and callers concatenate several of its results into one string before sending
 * it.
 */
package app.printer;

public final class PrinterCommands {

    // ESC '|' prefix of every command
    public static String escapePrefix = new String( new byte[]{
            (byte) 0x1b, (byte) 0x7c } );

    /**
     * Maps a command number to its string through the switch; any number outside 0 to 32,
     * including negatives, falls through and returns the empty string, so a bad number adds
     * nothing to a concatenated command rather than failing.
     */
    static String buildCommand(int command) {
        String cmd = "";

        switch (command) {

            case 0:
                cmd = escapePrefix + "N";
                break;

            case 1:
                cmd = escapePrefix + "aM";
                break;

            case 2:
                cmd = escapePrefix + "bM";
                break;

            case 3:
                cmd = escapePrefix + "cM";
                break;

            case 4:
                cmd = escapePrefix + "lA";
                break;

            case 5:
                cmd = escapePrefix + "cA";
                break;

            case 6:
                cmd = escapePrefix + "rA";
                break;

            case 7:
                cmd = escapePrefix + "bC";
                break;

            case 8:
                cmd = escapePrefix + "!bC";
                break;

            case 9:
                cmd = escapePrefix + "uC";
                break;

            case 10:
                cmd = escapePrefix + "!uC";
                break;

            case 11:
                cmd = escapePrefix + "rvC";
                break;

            case 12:
                cmd = escapePrefix + "!rvC";
                break;

            case 13:
                cmd = escapePrefix + "1C";
                break;

            case 14:
                cmd = escapePrefix + "2C";
                break;

            case 15:
                cmd = escapePrefix + "3C";
                break;

            case 16:
                cmd = escapePrefix + "4C";
                break;

            // Cases 17 to 24 give "<n>hC" with n equal to command minus 16, and cases 25 to 32
            // give "<n>vC" with n equal to command minus 24; for example 19 yields the prefix plus
            // "3hC" and 27 the prefix plus "3vC".
            case 17:
                cmd = escapePrefix + "1hC";
                break;

            case 18:
                cmd = escapePrefix + "2hC";
                break;

            case 19:
                cmd = escapePrefix + "3hC";
                break;

            case 20:
                cmd = escapePrefix + "4hC";
                break;

            case 21:
                cmd = escapePrefix + "5hC";
                break;

            case 22:
                cmd = escapePrefix + "6hC";
                break;

            case 23:
                cmd = escapePrefix + "7hC";
                break;

            case 24:
                cmd = escapePrefix + "8hC";
                break;

            case 25:
                cmd = escapePrefix + "1vC";
                break;

            case 26:
                cmd = escapePrefix + "2vC";
                break;

            case 27:
                cmd = escapePrefix + "3vC";
                break;

            case 28:
                cmd = escapePrefix + "4vC";
                break;

            case 29:
                cmd = escapePrefix + "5vC";
                break;

            case 30:
                cmd = escapePrefix + "6vC";
                break;

            case 31:
                cmd = escapePrefix + "7vC";
                break;

            case 32:
                cmd = escapePrefix + "8vC";
                break;
        }

        return cmd;
    }
}
