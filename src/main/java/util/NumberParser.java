package util;

/**
 * Reads numbers from the text a screen shows.
 */
public final class NumberParser {

    private NumberParser() {
    }

    /**
     * Reads a shown price such as "1,234.56" (thousands commas are dropped). Text that is not a
     * number, such as "-" or "", gives 0.
     */
    public static float parseFloat(String text) {
        try {
            return Float.parseFloat(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
