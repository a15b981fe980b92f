package finance.symbol;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import stock.StockPrefs;

/**
 * The mode-1 store, one private preferences file. Page data is kept per page ("1", "2", "3") as
 * records "type;symbol;name;price;change" each ending in "@@". Values that mode 2 already keeps in
 * StockPrefs (exchange rates, rating state) are read and written there, so both modes share them.
 */
public class AppPrefs {
    private static final String defaultPage1 = "INDEXASX;^AORD;All Ordinaries;-;-@@ASX;NAB.AX;National Australia Bank Ltd.;-;-@@ASX;RIO.AX;Rio Tinto Limited;-;-@@ASX;BHP.AX;BHP Group Ltd;-;-@@ASX;CSL.AX;CSL Limited;-;-@@";

    private final SharedPreferences prefs;
    private final StockPrefs stockPrefs;
    private String savedStockList = "";

    public AppPrefs(Context context) {
        this.prefs = context.getSharedPreferences("StockInfo", Context.MODE_PRIVATE);
        this.stockPrefs = new StockPrefs(context);
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Counts the "@@"-terminated records of a list.
     */
    private static int countRecords(String list) {
        int count = 0;
        for (int idx = list.indexOf("@@"); idx >= 0; idx = list.indexOf("@@", idx + 2)) {
            count++;
        }
        return count;
    }

    // Theme: themeLight or themeDark.
    public int getThemeMode() {
        return prefs.getInt("ThemeMode", QuoteConstants.themeLight);
    }

    public void setThemeMode(int mode) {
        putInt("ThemeMode", mode);
    }

    // App mode: 1 shows the classic screens, 2 the xStock screens.
    public int getAppMode() {
        return prefs.getInt("AppMode", 1);
    }

    public void setAppMode(int mode) {
        putInt("AppMode", mode);
    }

    // Page data. Only page "1" has a built-in list.
    public String getStockData(String page) {
        return prefs.getString("Stock_" + page, page.equals("1") ? defaultPage1 : "");
    }

    public int countStocks(String page) {
        return countRecords(getStockData(page));
    }

    public void saveStockData(String page, String data) {
        putString("Stock_" + page, data);
    }

    /**
     * True when a record of the page has this symbol in its second field.
     */
    public boolean hasStock(String symbol, String page) {
        for (String record : getStockData(page).split("@@")) {
            String[] fields = record.split(";");
            if (fields.length > 1 && fields[1].equals(symbol)) {
                return true;
            }
        }
        return false;
    }

    // Change percents of a page, joined with "_" in the order of its records.
    public String getPrices(String page) {
        return prefs.getString("Prices_" + page, "");
    }

    public void savePrices(String page, String prices) {
        putString("Prices_" + page, prices);
    }

    public String getCurrentPage() {
        return prefs.getString("CurrentPage", "1");
    }

    public void setCurrentPage(String page) {
        putString("CurrentPage", page);
    }

    public int getSortOrder() {
        return prefs.getInt("SortOrder", QuoteConstants.sortOrderAsc);
    }

    public void setSortOrder(int order) {
        putInt("SortOrder", order);
    }

    // Rating: below 169 the reminder comes next, then the rate page while canShowRate allows it.
    public int getRateState() {
        return prefs.getInt("RateState", 0);
    }

    public void setRateState(int state) {
        putInt("RateState", state);
    }

    /**
     * Counts one more completed load; false once the rating is dismissed, or while a postponement
     * has not run out.
     */
    public boolean canShowRate() {
        return !stockPrefs.isNbRate() && stockPrefs.countLaunch();
    }

    public void postponeRating() {
        stockPrefs.resetLaunchCounts();
    }

    public void setRatingDismissed(boolean dismissed) {
        stockPrefs.setNbRate(dismissed);
    }

    // Search and filter choices.
    public boolean isAdsChecked() {
        return prefs.getBoolean("AdsChecked", false);
    }

    public void setAdsChecked(boolean checked) {
        putBoolean("AdsChecked", checked);
    }

    public boolean isAustralianMode() {
        return prefs.getBoolean("AustralianMode", true);
    }

    public void setAustralianMode(boolean australian) {
        putBoolean("AustralianMode", australian);
    }

    public boolean isRegionalSearch() {
        return prefs.getBoolean("RegionalSearch", true);
    }

    public void setRegionalSearch(boolean regional) {
        putBoolean("RegionalSearch", regional);
    }

    public boolean isRemoveFunds() {
        return prefs.getBoolean("RemoveFunds", false);
    }

    public void setRemoveFunds(boolean remove) {
        putBoolean("RemoveFunds", remove);
    }

    // World indices, in the page record format.
    public void load() {
        savedStockList = prefs.getString("Indices", "");
    }

    public String getSavedStockList() {
        return savedStockList;
    }

    /**
     * The stored list, or the given defaults when none is stored or its record count differs.
     */
    public String readEntries(String defaults) {
        String stored = prefs.getString("Indices", "");
        return countRecords(stored) == countRecords(defaults) ? stored : defaults;
    }

    public int countEntries(String defaults) {
        return countRecords(readEntries(defaults));
    }

    public void writeEntries(String entries) {
        putString("Indices", entries);
    }

    // Exchange rates, shared with mode 2.
    public String[] getCurrencyCodes() {
        return stockPrefs.getErItems();
    }

    public String getBaseCurrency() {
        return stockPrefs.getErCurrency();
    }

    public void setBaseCurrency(String code) {
        stockPrefs.setErCurrency(code);
    }

    public String getRates() {
        return stockPrefs.getErData();
    }

    public void saveRates(String rates) {
        stockPrefs.setErData(rates);
    }

    public String getLastUpdated() {
        return stockPrefs.getErDateTime();
    }

    public void saveLastUpdated(String time) {
        stockPrefs.setErDateTime(time);
    }

    // Chart ranges: the combined chart's eight buttons, and the line chart's seven.
    public int getChartMode() {
        return prefs.getInt("ChartMode", 2);
    }

    public void setChartMode(int mode) {
        putInt("ChartMode", mode);
    }

    public int getChartRange() {
        return prefs.getInt("ChartRange", 0);
    }

    public void setChartRange(int range) {
        putInt("ChartRange", range);
    }

    /**
     * The device locale as "language-COUNTRY", for example "en-AU"; "en-US" when it names no
     * country.
     */
    public String getLocale() {
        Locale locale = Locale.getDefault();
        if (locale.getCountry().isEmpty()) {
            return "en-US";
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }
}
