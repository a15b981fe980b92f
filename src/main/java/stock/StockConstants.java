/*
 * Holds shared static settings for the stock screens: result codes, tables pairing a short data
 * key with a display label, quote URL templates and flags, row indices into the tables, and paging
 * and display defaults. The row constants are plain indices, so reordering a table changes which
 * key they select. Most fields are non-final statics and can be reassigned at run time.
 */
package stock;

public abstract class StockConstants
{
	/**
	 * Two distinct result codes, so a caller can tell them apart: the search sets resultStockAdded
	 * after adding a stock, and other screens set resultBack when Back closes them.
	 */
	public static int resultStockAdded = 205;
	public static int resultBack = 206;

	/**
	 * Each row is {data key, display label}; keyColumn (0) names the key column.
	 */
	public static final String[][] quoteFieldNames =
	{
		{"t", "SYMBOL"},
		{"l", "LAST"},
		{"c", "CHANGE"},
		{"cp", "CHANGE PERCENT"},
		{"hi", "HIGH"},
		{"lo", "LOW"},
		{"lt", "DATE TIME"},
		{"vo", "VOLUMN"},
		{"op", "OPEN"},
		{"hi52", "52WK HIGH"},
		{"lo52", "52WK LOW"},
		{"pe", "PE RATIO"},
		{"eps", "EARNINGS PER SHARE"},
		{"shares", "SHARES"},
		{"name", "COMPANY"}
	};

	public static final String[][] basicFieldNames =
	{
		{"t", "SYMBOL"},
		{"e", "TYPE"},
		{"l", "LAST PRICE"},
		{"c", "CHANGE"},
		{"cp", "CHANGE PERCENT"},
		{"lt", "DATE TIME"},
		{"vo", "VOLUMN"},
	};

	public static final String[][] fullFieldNames =
	{
		{"t", "SYMBOL"},
		{"l", "LAST PRICE"},
		{"c", "CHANGE"},
		{"cp", "CHANGE PERCENT"},
		{"lt", "DATE TIME"},
		{"vo", "VOLUMN"},
		{"op", "OPEN"},
		{"hi", "HIGH"},
		{"lo", "LOW"},
		{"hi52", "52WK HIGH"},
		{"lo52", "52WK LOW"},
		{"pe", "PE RATIO"},
		{"eps", "EARNINGS PER SHARE"},
		{"marketCap", "Market Cap"},
		{"beat", "Beta"}
	};

	public static String yahooUrl = "https://finance.yahoo.com";
	public static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.127 Safari/537.36";
	/**
	 * Template for String.format: %1$d fills the host number and %2$s the crumb, and the symbol
	 * list is appended after "symbols=".
	 */
	public static String quoteUrlV7 = "https://query%1$d.finance.yahoo.com/v7/finance/quote?lang=en-US&formatted=true&crumb=%2$s&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent&symbols=";
	/**
	 * Same fields as quoteUrlV7 but with no crumb parameter, so only %1$d is filled.
	 */
	public static String quoteUrlV6 = "https://query%1$d.finance.yahoo.com/v6/finance/quote?lang=en-US&formatted=true&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent&symbols=";
	public static boolean crumbEnabled = true;

	/**
	 * The search row constants below map 0 to "t", 1 to "x", 2 to "nq" and 3 to "exchDisp".
	 */
	public static final String[][] searchFieldNames =
	{
		{"t", "SYMBOL"},
		{"x", "TYPE"},
		{"nq", "COMPANY"},
		{"exchDisp", "EXCHANGE NAME"}
	};

	/**
	 * Rows of searchFieldNames, and below them rows of basicFieldNames; the values must stay
	 * distinct from one another within their own group.
	 */
	public static int searchSymbolRow = 0;
	public static int searchTypeRow = 1;
	public static int searchNameRow = 2;
	public static int searchExchangeRow = 3;

	public static int sortNone = 0;
	/**
	 * In basicFieldNames these pick "l", "c", "cp" and "lt". The same indices in fullFieldNames
	 * would pick "c", "cp", "lt" and "vo", so they fit only basicFieldNames.
	 */
	public static int priceFieldRow = 2;
	public static int changeFieldRow = 3;
	public static int percentFieldRow = 4;
	public static int timeFieldRow = 5;
	public static int keyColumn = 0;

	public static int pageSize = 50;
	public static int pageLimit = 50;

	public static int themeLight = 0;
	public static int stateActive = 1;
	public static boolean debugMode = false;
	public static boolean verboseLog = false;
	public static int chartDefault = 2;
	public static boolean adsEnabled = true;
	public static boolean cacheEnabled = true;
	public static String locale = "en-US";
	/**
	 * Every entry of indexExchanges also appears in supportedExchanges.
	 */
	public static final String supportedExchanges[] =
	{
		"ASX",
		"INDEXASX",
	};

	public static final String indexExchanges[] =
	{
		"INDEXASX",
	};
}
