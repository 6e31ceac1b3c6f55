package emvresult;

import android.content.Intent;

/**
 * A step result that travels to the ResultListener as Intent extras.
 */
public class ResultBase {
    protected final Intent intent;

    public ResultBase(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
