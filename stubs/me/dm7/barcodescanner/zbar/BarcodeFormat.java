package me.dm7.barcodescanner.zbar;

/**
 * Stand-in for the me.dm7 ZBar scanner's BarcodeFormat (not served here): a symbology by name.
 */
public class BarcodeFormat {

    private final String name;

    BarcodeFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
