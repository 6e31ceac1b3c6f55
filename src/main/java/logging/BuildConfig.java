package logging;

/**
 * Build flags of the device layer; DEBUG turns on the service clients' listener logs.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
