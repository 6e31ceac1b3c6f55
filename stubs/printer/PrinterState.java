// Stand-in for the vendor's printer state parcel: 1 printed, 4 out of paper, 5 overheated, 6 other
// error.
package printer;

public class PrinterState {
    public int status;
}
