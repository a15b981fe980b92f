/*
 * Checks counting and lookup over the "@@"-separated records StockPrefs keeps per portfolio. It
 * also checks when a stored index list replaces the default one. Each test starts from a fresh
 * Robolectric application.
 */
package stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StockPrefsTest {

    @Test
    public void countsAndFindsStoredRecords() {
        StockPrefs prefs = new StockPrefs(RuntimeEnvironment.getApplication());
        // Before the test stores anything, portfolio "1" already counts five records, and there
        // are three portfolios.
        assertEquals(5, prefs.countStockEntries("1"));
        assertEquals(0, prefs.countStockEntries("2"));
        assertEquals(3, prefs.countPortfolios());
        // Lookup is by a record's first field, such as "/g/1dttbgj4"; a code like "RIO" is not
        // found in portfolio "1".
        assertTrue(prefs.containsStock("/g/1dttbgj4", "1"));
        assertFalse(prefs.containsStock("RIO", "1"));
        assertFalse(prefs.containsStock("/g/1dttbgj4", "2"));

        prefs.setStockData("2", "/m/a;ASX;A;A Ltd;-;-;-;-@@/m/b;ASX;B;B Ltd;-;-;-;-@@");
        assertEquals(2, prefs.countStockEntries("2"));
        assertTrue(prefs.containsStock("/m/b", "2"));
    }

    @Test
    public void storedIndexListIsUsedOnlyWithTheDefaultsRecordCount() {
        StockPrefs prefs = new StockPrefs(RuntimeEnvironment.getApplication());
        String defaults = "a;1@@b;2@@";
        assertEquals(defaults, prefs.resolveStockIndex(defaults));
        // A stored list of one record differs in count from the two defaults, so the defaults are
        // kept; the two-record list below replaces them.
        prefs.setStockIndex("c;3@@");
        assertEquals(defaults, prefs.resolveStockIndex(defaults));
        prefs.setStockIndex("c;3@@d;4@@");
        assertEquals("c;3@@d;4@@", prefs.resolveStockIndex(defaults));
        assertEquals(2, prefs.countIndexEntries(defaults));
    }
}
