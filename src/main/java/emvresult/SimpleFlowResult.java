package emvresult;

import android.content.Intent;

/**
 * The result of the simple contactless flow: the card is activated and ready for APDUs.
 */
public class SimpleFlowResult extends ResultBase {
    public SimpleFlowResult(Intent intent) {
        super(intent);
        intent.putExtra("state", "SIMPLE_FLOW");
    }
}
