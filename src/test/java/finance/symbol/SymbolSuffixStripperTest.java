/*
 * Checks how a symbol loses its leading caret and exchange suffix, and how two static flags keep
 * the suffix. resetFlags clears both flags after each test, since they are shared statics.
 */
package finance.symbol;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class SymbolSuffixStripperTest {

    @After
    public void resetFlags() {
        SymbolSuffixStripper.skipSuffixStrip = false;
        SymbolSuffixStripper.checkKnownExchange = false;
    }

    @Test
    public void stripsCaretAndLastSuffixOnly() {
        assertEquals("BHP", SymbolSuffixStripper.stripExchangeSuffix("^BHP.AX", "ASX"));
        // Only the part after the last dot goes: "A.B.C" keeps "A.B".
        assertEquals("A.B", SymbolSuffixStripper.stripExchangeSuffix("A.B.C", "ASX"));
        // A dot at the very start is not taken as a suffix.
        assertEquals(".X", SymbolSuffixStripper.stripExchangeSuffix(".X", "ASX"));
        assertEquals("AORD", SymbolSuffixStripper.stripExchangeSuffix("^AORD", "INDEXASX"));
    }

    @Test
    public void flagsKeepTheSuffix() {
        SymbolSuffixStripper.checkKnownExchange = true;
        // With the exchange check on, the NYQ symbol keeps ".B" while the ASX one still loses
        // ".AX".
        assertEquals("BRK.B", SymbolSuffixStripper.stripExchangeSuffix("BRK.B", "NYQ"));
        assertEquals("BHP", SymbolSuffixStripper.stripExchangeSuffix("BHP.AX", "ASX"));
        SymbolSuffixStripper.skipSuffixStrip = true;
        // skipSuffixStrip leaves the symbol whole, caret included.
        assertEquals("BHP.AX", SymbolSuffixStripper.stripExchangeSuffix("^BHP.AX", "ASX"));
    }
}
