package errors;

/**
 * Thrown when a device service is asked for before it can be used.
 */
public class ServiceException extends RuntimeException {
    public ServiceException(String message) {
        super(message);
    }
}
