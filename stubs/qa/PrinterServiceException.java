package qa;

/**
 * Stand-in for the built-in printer library's exception.
 */
public class PrinterServiceException extends Exception {

    public PrinterServiceException(String message) {
        super(message);
    }
}
