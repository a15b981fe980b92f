/*
 * Holds shared settings for a stock-quote app as public static fields. These cover field-name
 * tables that pair short response keys with display labels, integer indexes into those tables, and
 * URL templates for quote, chart, search and news requests. They also cover flags, limits and
 * codes. Most fields are non-final, so any code can change them at runtime and every later reader
 * sees the new value. The array fields are final references whose elements can still be written.
 * Each index constant is only meaningful against the table it names, so reordering that table's
 * rows changes what the index selects.
 */
package finance.symbol;

public abstract class QuoteConstants {
    public static int maxRetries = 5;
    /**
     * Activity result codes. The specific codes sit just above resultCodeBase, which the chart
     * returns. Values 202 to 204 are not defined here.
     */
    public static int resultCodeBase = 200;
    public static int resultListEdited = 201;
    public static int resultStockAdded = 205;
    public static int resultBack = 206;
    public static int resultHoldingAdded = 207;

    // Quote field name mapping
    public static final String[][] quoteFieldNames = new String[][] {
        { "t", "SYMBOL" }, { "l", "LAST" }, { "c", "CHANGE" }, { "cp", "CHANGE PERCENT" },
        { "hi", "HIGH" }, { "lo", "LOW" }, { "lt", "DATE TIME" }, { "vo", "VOLUMN" },
        { "op", "OPEN" }, { "hi52", "52WK HIGH" }, { "lo52", "52WK LOW" },
        { "pe", "PE RATIO" }, { "eps", "EARNINGS PER SHARE" },
        { "shares", "SHARES" }, { "name", "COMPANY" }
    };

    // Short field name mapping
    public static final String[][] chartFieldNames = new String[][] {
        { "t", "SYMBOL" }, { "e", "TYPE" }, { "l", "LAST PRICE" }, { "c", "CHANGE" },
        { "cp", "CHANGE PERCENT" }, { "lt", "DATE TIME" }, { "vo", "VOLUMN" }
    };

    // Summary field name mapping
    public static final String[][] summaryFieldNames = new String[][] {
        { "t", "SYMBOL" }, { "l", "LAST PRICE" }, { "c", "CHANGE" }, { "cp", "CHANGE PERCENT" },
        { "lt", "DATE TIME" }, { "vo", "VOLUMN" }, { "op", "OPEN" }, { "hi", "HIGH" },
        { "lo", "LOW" }, { "hi52", "52WK HIGH" }, { "lo52", "52WK LOW" }, { "pe", "PE RATIO" },
        { "eps", "EARNINGS PER SHARE" }, { "marketCap", "Market Cap" }, { "beat", "Beta" },
        { "pre", "Prev Close" }
    };

    /**
     * Indexes into the rows of quoteFieldNames; 0 to 14 follow its row order, so peIndex 11 picks
     * {"pe","PE RATIO"} and nameIndex 14 picks {"name","COMPANY"}.
     */
    public static int symbolIndex = 0;
    public static int lastIndex = 1;
    public static int changeIndex = 2;
    public static int changePctIndex = 3;
    public static int highIndex = 4;
    public static int lowIndex = 5;
    public static int timeIndex = 6;
    public static int volumeIndex = 7;
    public static int openIndex = 8;
    public static int high52Index = 9;
    public static int low52Index = 10;
    public static int peIndex = 11;
    public static int epsIndex = 12;
    public static int sharesIndex = 13;
    public static int nameIndex = 14;
    public static int exchangeIndex = 15;

    public static boolean enableCache = true;
    public static boolean debugMode = false;

    // URLs
    public static String yahooHomeUrl = "https://finance.yahoo.com";
    public static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.127 Safari/537.36";
    /**
     * Filled with String.format: %1$d sets the host number, so 1 gives the host query1, and %2$s
     * inserts the crumb. The symbols are then appended after the trailing symbols=.
     */
    public static String quoteUrlV7Template = "https://query%1$d.finance.yahoo.com/v7/finance/quote?lang=en-AU&formatted=true&crumb=%2$s&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent&symbols=";
    /**
     * Same two placeholders as the v7 template, but it asks for a wider field list that adds open,
     * volume, day and 52-week range, EPS, PE, market cap and beta.
     */
    public static String quoteUrlV7ExtendedTemplate = "https://query%1$d.finance.yahoo.com/v7/finance/quote?lang=en-AU&formatted=true&crumb=%2$s&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent,regularMarketOpen,regularMarketVolume,regularMarketDayHigh,regularMarketDayLow,fiftyTwoWeekHigh,fiftyTwoWeekLow,epsTrailingTwelveMonths,,trailingPE,marketCap,beta&symbols=";
    /**
     * Has only the %1$d host placeholder and no crumb parameter, so it is formatted with one
     * argument. The extended v6 form on the next line differs from its v7 counterpart in the same
     * way.
     */
    public static String quoteUrlV6Template = "https://query%1$d.finance.yahoo.com/v6/finance/quote?lang=en-AU&formatted=true&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent&symbols=";
    public static String quoteUrlV6ExtendedTemplate = "https://query%1$d.finance.yahoo.com/v6/finance/quote?lang=en-AU&formatted=true&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent,regularMarketOpen,regularMarketVolume,regularMarketDayHigh,regularMarketDayLow,fiftyTwoWeekHigh,fiftyTwoWeekLow,epsTrailingTwelveMonths,,trailingPE,marketCap,beta&symbols=";
    /**
     * Asks for one day of closing values at a one-day interval, without pre- and post-market data.
     * Symbols are appended after %1$d is formatted.
     */
    public static String sparkUrlTemplate = "https://query%1$d.finance.yahoo.com/v7/finance/spark?range=1d&interval=1d&indicators=close&includeTimestamps=false&includePrePost=false&corsDomain=finance.yahoo.com&.tsrc=finance&symbols=";
    /**
     * No placeholders; the query text is appended directly after q=.
     */
    public static String googleSuggestUrl = "https://www.google.com/complete/search?client=finance-immersive&hl=en&gs_rn=64&gs_ri=finance-immersive&pq=finance&cp=8&gs_id=4&xhr=t&q=";
    /**
     * The search term is a semicolon parameter of the path rather than a query-string value, so it
     * is appended right after searchTerm=.
     */
    public static String yahooSearchAssistUrl = "https://au.finance.yahoo.com/_finance_doubledown/api/resource/searchassist;searchTerm=";

    // Search field names
    public static final String[][] searchFieldNames = new String[][] { { "t", "SYMBOL" }, { "x", "TYPE" }, { "nq", "COMPANY" }, { "exchDisp", "EXCHANGE NAME" } };
    // Row of searchFieldNames that holds the company name.
    public static int nameFieldIndex = 2;

    public static String rssFeedUrl = "https://feeds.finance.yahoo.com/rss/2.0/headline?s=";
    /**
     * The symbol is appended as the final path segment.
     */
    public static String quotePageUrl = "https://au.finance.yahoo.com/quote/";
    /**
     * Unlike the other templates, the search text sits in the middle at %2$s, so both arguments
     * must go through String.format rather than being appended. Results are capped at six quotes
     * and four news items.
     */
    public static String searchUrlTemplate = "https://query%1$d.finance.yahoo.com/v1/finance/search?q=%2$s&lang=en-AU&region=AU&quotesCount=6&newsCount=4&enableFuzzyQuery=false&quotesQueryId=tss_match_phrase_query&multiQuoteQueryId=multi_quote_single_token_query&newsQueryId=news_cie_vespa&enableCb=true&enableNavLinks=true&enableEnhancedTrivialQuery=true&enableCulturalAssets=true&enableLogoUrl=true";

    public static String emptyValue = "";

    // Rows of searchFieldNames.
    public static int searchSymbolRow = 0;
    public static int searchTypeRow = 1;
    public static int typeFund = 2;
    /**
     * Selects {"exchDisp","EXCHANGE NAME"}, the last of the four rows; searchTypeRow 1 selects
     * {"x","TYPE"}.
     */
    public static int searchExchangeRow = 3;

    // Rows of chartFieldNames.
    public static int symbolFieldRow = 0;
    public static int periodWeek = 1;
    /**
     * Selects {"l","LAST PRICE"}; the rows after it, 3 to 6, follow chartFieldNames in order
     * through {"vo","VOLUMN"}.
     */
    public static int priceFieldRow = 2;
    public static int changeFieldRow = 3;
    public static int percentFieldRow = 4;
    public static int timeFieldRow = 5;
    public static int volumeFieldRow = 6;

    /**
     * The three key lists have five, three and two entries, so any index into them must stay below
     * those lengths.
     */
    public static final String[] chartKeys = new String[] { "z", "y", "t", "d", "tv" };
    public static final String[] summaryKeys = new String[] { "nf", "n", "ch" };
    public static final String[] nameKeys = new String[] { "name", "code" };

    /**
     * dataIndex0 to dataIndex14 each hold the number in their name, the same 0 to 14 range as the
     * quote field indexes.
     */
    public static int dataIndex0 = 0;
    public static int dataIndex1 = 1;
    public static int dataIndex2 = 2;
    public static int dataIndex3 = 3;
    public static int dataIndex4 = 4;
    public static int dataIndex5 = 5;
    public static int dataIndex6 = 6;
    public static int dataIndex7 = 7;
    public static int dataIndex8 = 8;
    public static int dataIndex9 = 9;
    public static int dataIndex10 = 10;
    public static int dataIndex11 = 11;
    public static int dataIndex12 = 12;
    public static int dataIndex13 = 13;
    public static int dataIndex14 = 14;

    /**
     * The request modes listQuoteMode and singleQuoteMode reuse the values 0 and 1, so by value
     * they cannot be told apart from keyColumn and rangeFlag1.
     */
    public static int keyColumn = 0;
    public static int rangeFlag1 = 1;
    public static int listQuoteMode = 0;
    public static int singleQuoteMode = 1;

    // Chinese labels
    public static final String[][] zhOpenLabels = new String[][] { { "開盤", "-" }, { "買價", "-" }, { "最高", "-" }, { "成交", "-" }, { "單量", "-" }, { "委買價", "委買量" }, { "-", "-" }, { "-", "-" }, { "-", "-" }, { "-", "-" }, { "-", "-" } };
    public static final String[][] zhCloseLabels = new String[][] { { "漲幅", "-" }, { "賣價", "-" }, { "最低", "-" }, { "漲跌", "-" }, { "總量", "-" }, { "委賣價", "委賣量" }, { "-", "-" }, { "-", "-" }, { "-", "-" }, { "-", "-" }, { "-", "-" } };

    /**
     * layoutSlot0 to layoutSlot5 hold 0 to 5, and quoteQueryType continues the run at 6.
     */
    public static int layoutSlot0 = 0;
    public static int layoutSlot1 = 1;
    public static int layoutSlot2 = 2;
    public static int layoutSlot3 = 3;
    public static int layoutSlot4 = 4;
    public static int layoutSlot5 = 5;
    public static int quoteQueryType = 6;

    // Exchange codes
    public static String tseExchange = "tse";
    public static String otcExchange = "otc";

    /**
     * Stocks and holdings share the value 38 in separate fields, so changing one leaves the other
     * as it is.
     */
    public static int maxStocks = 38;
    public static int maxHoldings = 38;
    public static int tickerMaxLen = 14;

    /**
     * Fifteen keys, the same count as the quoteFieldNames rows.
     */
    public static String[] symbolParamKeys = new String[] { "A0", "C0", "D1", "D2", "DC", "DB", "DX", "DY", "H0", "I0", "J0", "E0", "O0", "P0", "Q0" };

    /**
     * Keeps entries 1 to 5 of symbolParamKeys (C0 through DB) and has B0 in place of A0.
     */
    public static String[] symbolParamKeysShort = new String[] { "B0", "C0", "D1", "D2", "DC", "DB" };

    /**
     * intervalCode1 to intervalCode6 hold 1 to 6, so 0 matches none of them.
     */
    public static int intervalCode1 = 1;
    public static int intervalCode2 = 2;
    public static int intervalCode3 = 3;
    public static int intervalCode4 = 4;
    public static int intervalCode5 = 5;
    public static int intervalCode6 = 6;
    public static int themeLight = 0;
    public static int themeDark = 1;
    /**
     * modeCode2 and modeCode3 hold 0 and 1, the same values as themeLight and themeDark, so by
     * value these pairs cannot be told apart.
     */
    public static int modeCode2 = 0;
    public static int modeCode3 = 1;

    public static int pageSize = 20;
    /**
     * Ascending is 1 and descending is 2; 0 matches neither order.
     */
    public static int sortOrderAsc = 1;
    public static int sortOrderDesc = 2;

    /**
     * Graph display is on by default; news, ads and analytics tracking are off. adsEnabled is a
     * separate flag and is true.
     */
    public static boolean showGraph = true;
    public static boolean showNews = false;
    public static boolean showAds = false;
    public static boolean trackAnalytics = false;

    /**
     * Chart types run from 1 to 3; 0 selects none of them.
     */
    public static int chartTypeLine = 1;
    public static int chartTypeBar = 2;
    public static int chartTypeCandle = 3;

    public static boolean forceRefresh = false;
    public static boolean adsEnabled = true;
    public static boolean allowRetry = true;
    /**
     * en-US here, while the request templates fix lang=en-AU in their URLs.
     */
    public static String defaultLocale = "en-US";
    public static int defaultDecimals = 2;
    public static boolean debugLogging = false;

    // External IDs
    public static String analyticsTrackingId = "YOUR_ANALYTICS_TRACKING_ID";
    public static String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    public static String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static String adAppId = "YOUR_AD_APP_ID";

    /**
     * Holds exchange codes, while australianSuffixes holds a symbol ending that includes its
     * leading dot, ".AX".
     */
    public static final String[] canadianExchanges = new String[] { "TOR", "VAN" };
    public static final String[] australianSuffixes = new String[] { ".AX" };

    // Exchange mapping tables
    public static final String[][] nasdaqExchangeMap = new String[][] {
        { "NAS", "NASDAQ" }, { "NGM", "NASDAQ" }, { "NMS", "NASDAQ" }, { "NIM", "INDEXNASDAQ" }
    };
    /**
     * The single row maps ASX to itself.
     */
    public static final String[][] asxExchangeMap = new String[][] { { "ASX", "ASX" } };
}
