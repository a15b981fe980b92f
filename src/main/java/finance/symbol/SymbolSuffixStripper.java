package finance.symbol;

public abstract class SymbolSuffixStripper {
    /**
     * When set, suffix stripping is skipped entirely.
     */
    public static boolean skipSuffixStrip;

    /**
     * A flag to check exchanges before stripping suffixes.
     */
    public static boolean checkKnownExchange;

    /**
     * Known exchange codes for checking if a suffix should be stripped or kept.
     */
    public static final String[] knownExchanges = { "NMS", "NYQ", "NGM", "NCM", "PNK", "NAS", "OBB", "NYS", "ASE", "PCX", "CBT", "NYB", "DJI", "NIM", "SNP" };

    /**
     * Removes a leading "^", then cuts from the last dot unless stripping is skipped or the
     * exchange is known. For example, "^BHP.AX" with "ASX" gives "BHP". A null symbol throws.
     */
    public static String stripExchangeSuffix(final String symbol, final String exchange) {
        String result = symbol;
        if (result.startsWith("^")) {
            result = result.substring(1);
        }

        if (skipSuffixStrip) {
            return result;
        }

        if (checkKnownExchange) {
            // Check if the exchange is known — if so, don't strip the suffix
            for (final String known : knownExchanges) {
                if (known.equals(exchange)) {
                    return result;
                }
            }
        }

        // Otherwise strip the trailing .XXX suffix
        final int lastDot = result.lastIndexOf(".");
        // Requiring a position above 0 leaves ".X" unchanged. "A.B.C" becomes "A.B".
        if (lastDot > 0) {
            result = result.substring(0, lastDot);
        }

        return result;
    }
}
