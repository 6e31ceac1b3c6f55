package model;

import org.json.JSONObject;

/**
 * One unit of a print job: type 1 text, 2 picture, 3 barcode image, 4 QR code image; align 5
 * left, 6 centre, 7 right.
 */
public class PrintElement {
    private final JSONObject json;

    public PrintElement(JSONObject json) {
        this.json = json;
    }

    public int getType() {
        return json.optInt("type", 1);
    }

    public String getContent() {
        return json.optString("content");
    }

    public int getSize() {
        return json.optInt("size", 24);
    }

    public int getAlign() {
        return json.optInt("align", 5);
    }

    public boolean isBold() {
        return json.optBoolean("bold");
    }

    public boolean isItalic() {
        return json.optBoolean("italic");
    }
}
