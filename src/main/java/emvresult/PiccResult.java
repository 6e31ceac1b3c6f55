/*
 * Stores the detected contactless card type in the shared Intent as the "cardType" extra.
 */
package emvresult;

import android.content.Intent;

/**
 * A contactless card was found.
 */
public class PiccResult extends ResultBase {
    public PiccResult(Intent intent) {
        super(intent);
    }

    public void setCardType(int cardType) {
        intent.putExtra("cardType", cardType);
    }
}
