package me.dm7.barcodescanner.zbar;

/**
 * Stand-in for the me.dm7 ZBar scanner's Result (not served here): the text of a scanned code and
 * its format.
 */
public class Result {

    private final String contents;
    private final BarcodeFormat barcodeFormat;

    Result(String contents, BarcodeFormat barcodeFormat) {
        this.contents = contents;
        this.barcodeFormat = barcodeFormat;
    }

    public String getContents() {
        return contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }
}
