/*
 * Checks the suffix looked up for an exchange code, and the index symbol built from an exchange
 * and symbol pair.
 */
package stock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExchangeSuffixesTest {

    @Test
    public void suffixComesFromTheFirstColumnOnly() {
        assertEquals(".AX", ExchangeSuffixes.getExchangeSuffix("ASX"));
        assertEquals(".TO", ExchangeSuffixes.getExchangeSuffix("TSE"));
        // "TOR" gives no suffix, though "TSE" gives ".TO".
        assertEquals("", ExchangeSuffixes.getExchangeSuffix("TOR"));
        assertEquals(".CN", ExchangeSuffixes.getExchangeSuffix("CNSX"));
    }

    @Test
    public void indexSymbolsNeedBothExchangeAndSymbol() {
        assertEquals("^AORD", ExchangeSuffixes.toYahooIndexSymbol("INDEXASX", "XAO"));
        assertEquals("^KOSPI", ExchangeSuffixes.toYahooIndexSymbol("KRX", "KOSPI"));
        // XAO becomes an index symbol only under INDEXASX; under ASX it comes back unchanged.
        assertEquals("XAO", ExchangeSuffixes.toYahooIndexSymbol("ASX", "XAO"));
    }
}
