package policy;

/**
 * Decides how the service clients keep listeners: without multi-listener support a new listener
 * replaces the previous one, so a single caller hears each device's events.
 */
public class SecurityPolicy {
    private static final SecurityPolicy instance = new SecurityPolicy();

    private final boolean multiListener;

    private SecurityPolicy() {
        multiListener = false;
    }

    public static SecurityPolicy getInstance() {
        return instance;
    }

    public boolean isMultiListenerAllowed() {
        return multiListener;
    }
}
