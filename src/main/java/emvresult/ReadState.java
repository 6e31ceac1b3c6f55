package emvresult;

/**
 * How the card of the transaction is read.
 */
public class ReadState {
    public static final int ICC = 1;
    public static final int PICC = 2;
}
