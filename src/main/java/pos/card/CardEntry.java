package pos.card;

/**
 * A card the card service is told about, by index.
 */
public class CardEntry {
}
