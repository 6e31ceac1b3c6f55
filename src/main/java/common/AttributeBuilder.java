package common;

import android.os.Bundle;

/**
 * Named values that travel to a service as one Bundle.
 */
public class AttributeBuilder {
    private Bundle values = new Bundle();

    public void putInt(String key, int value) {
        values.putInt(key, value);
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public Bundle getValues() {
        return values;
    }

    public void setValues(Bundle values) {
        this.values = values != null ? values : new Bundle();
    }
}
