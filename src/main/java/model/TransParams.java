/*
 * Reads the options of one EMV transaction from an Intent's extras, each time a getter is called.
 * When an option is absent, the getter returns its default, for example a 60-second card search.
 */
package model;

import android.content.Intent;

/**
 * The options of one EMV transaction, read from the caller's Intent.
 */
public class TransParams {
    private final Intent intent;

    public TransParams(Intent intent) {
        // A null Intent becomes an empty one, so every getter then returns its default instead of
        // throwing.
        this.intent = intent != null ? intent : new Intent();
    }

    public long getAmount() {
        // The default is 0 when no amount is given. An amount stored with another extra type, such
        // as an int, also reads as 0, because getLongExtra returns the default on a type mismatch.
        return intent.getLongExtra("amount", 0);
    }

    /** Seconds to wait for a card. */
    public int getSearchTimeout() {
        return intent.getIntExtra("searchTimeout", 60);
    }

    public boolean isQpbocSupported() {
        return intent.getBooleanExtra("qpbocSupported", true);
    }

    public boolean isSpecifiedAccountRing() {
        return intent.getBooleanExtra("specifiedAccountRing", false);
    }

    public boolean isNonSpecifiedAccountRing() {
        return intent.getBooleanExtra("nonSpecifiedAccountRing", false);
    }

    public boolean isEcTransaction() {
        return intent.getBooleanExtra("ecTransaction", false);
    }
}
