package app.util;

public class PrinterCommands {
    // ESC E n - emphasized (bold) mode; ESC - n - underline mode

    public static byte[] boldOn() {
        // Each call returns a new array, so a caller may alter it without affecting later calls.
        return new byte[]{0x1B,0x45,0x0F};
    }
    public static byte[] boldOff() {
        return new byte[]{0x1B,0x45,0x00};
    }
    public  static byte[] underlineOn(){
        return new byte[]{0x1B,0x2D,0x01};
    }
    public  static byte[] underlineOff(){
        return new byte[]{0x1B,0x2D,0x00};
    }

}
