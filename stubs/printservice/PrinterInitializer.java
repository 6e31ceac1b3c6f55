package printservice;

/**
 * Stand-in for the USB printer library's start-up hook; the library has nothing to set up here.
 */
public class PrinterInitializer {
}
