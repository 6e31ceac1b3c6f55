// Stand-in for the vendor's printer settings parcel that PosPrinter.setSettings passes on.
package printer;

public class PrinterSettings {
}
