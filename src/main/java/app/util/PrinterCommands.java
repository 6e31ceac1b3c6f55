package app.util;

public class PrinterCommands {
    // ESC E n - emphasized (bold) mode; ESC - n - underline mode

    public static byte[] boldOn() {
        // Each call returns a new array, so a caller may alter it without affecting later calls.
        byte[] B_ON={0x1B,0x45,0x0F};
        return B_ON;
    }
    public static byte[] boldOff() {
        byte[] B_OFF={0x1B,0x45,0x00};
        return B_OFF;
    }
    public  static byte[] underlineOn(){
        byte[] U_ON={0x1B,0x2D,0x01};
        return U_ON;
    }
    public  static byte[] underlineOff(){
        byte[] U_OFF={0x1B,0x2D,0x00};
        return U_OFF;
    }

}
