/*
 * Translates exchange codes into ticker suffixes and known index pairs into caret-prefixed index
 * symbols. Both are fixed lookups with no state beyond the static table. getExchangeSuffix scans
 * exchangeTable by its first column and returns the third. toYahooIndexSymbol matches exchange and
 * symbol pairs and otherwise returns the symbol unchanged.
 */
package stock;

public abstract class ExchangeSuffixes
{
	/**
	 * Linear scan comparing column 0, where the first match wins and an unknown or null code
	 * yields the empty string; "LON" gives ".L", and "XXX", which heads several rows, resolves to
	 * the first of them, ".TWO".
	 */
	public static String getExchangeSuffix(String exchange)
	{
		String result = "";

		for (int i = 0; i < exchangeTable.length; i++)
		{
			if (exchangeTable[i][0].equals(exchange))
			{
				result = exchangeTable[i][2];
				break;
			}
		}

		return result;
	}

	/**
	 * Each row is {code matched by getExchangeSuffix, second code, suffix}; this class reads only
	 * columns 0 and 2, so rows can be added anywhere as long as column 0 stays unique for the
	 * match wanted.
	 */
	public static final String[][] exchangeTable =
	{
		{"AMS", "AEX", ".AS"},
		{"ASX", "ASX", ".AX"},
		{"BCBA", "BUE", ".BA"},
		{"BIT", "MIL", ".MI"},
		{"BKK", "SET", ".BK"},
		{"BME", "MAD", ".MA"},
		{"BMV", "MEX", ".MX"},
		{"BOM", "BSE", ".BO"},
		{"BVMF", "SAO", ".SA"},
		{"CPH", "CPH", ".CO"},
		{"CVE", "VAN", ".V"},
		{"TSE", "TOR", ".TO"},
		{"CNSX", "XXX", ".CN"},
		{"EPA", "PAR", ".PA"},
		{"ETR", "GER", ".DE"},
		{"HKG", "HKG", ".HK"},
		{"FRA", "FRA", ".F"},
		{"IDX", "JKT", ".JK"},
		{"KLSE", "KLS", ".KL"},
		{"KRX", "KSC", ".KS"},
		{"LON", "LSE", ".L"},
		{"NZE", "NZE", ".NZ"},
		{"NSE", "NSI", ".NS"},
		{"SGX", "SES", ".SI"},
		{"SHA", "SHH", ".SS"},
		{"SHE", "SHZ", ".SZ"},
		{"STO", "STO", ".ST"},
		{"SWX", "SWX", ".SW"},
		{"TLV", "TLV", ".TA"},
		{"TPE", "TAI", ".TW"},
		{"VIE", "VIE", ".VA"},
		{"VTX", "SWX", ".VX"},
		{"XXX", "TWO", ".TWO"},
		{"TYO", "TYO", ".T"},
		{"XXX", "BER", ".BE"},
		{"XXX", "HAM", ".H"},
		{"XXX", "STU", ".SG"},
		{"XXX", "OSL", ".OL"},
		{"XXX", "TLV", ".TA"},
		{"XXX", "LMA", ".LM"},
		{"XXX", "BAR", ".BC"},
		{"XXX", "MUN", ".MU"},
	};

	/**
	 * Chained conditionals test each exchange and symbol pair in turn and fall back to the symbol
	 * itself. exchange must be non-null because equals is called on it. For example ("INDEXFTSE",
	 * "MCX") gives "^FTMC", while ("ASX", "NAB") stays "NAB".
	 */
	public static String toYahooIndexSymbol(String exchange, String symbol)
	{
		String result =
			exchange.equals("INDEXDJX") && symbol.equals(".DJI")
				? "^DJI"
				: exchange.equals("INDEXSP") && symbol.equals(".INX")
				? "^GSPC"
				: exchange.equals("INDEXNASDAQ") && symbol.equals(".IXIC")
				? "^IXIC"
				: exchange.equals("INDEXTSI") && symbol.equals("OSPTX")
				? "^GSPTSE"
				: exchange.equals("INDEXFTSE") && symbol.equals("UKX")
				? "^FTSE"
				: exchange.equals("INDEXFTSE") && symbol.equals("MCX")
				? "^FTMC"
				: exchange.equals("INDEXFTSE") && symbol.equals("NMX")
				? "^FTLC"
				: exchange.equals("INDEXASX") && symbol.equals("XAO")
				? "^AORD"
				: exchange.equals("INDEXASX") && symbol.equals("XJO")
				? "^AXJO"
				: exchange.equals("INDEXHANGSENG") && symbol.equals("HSI")
				? "^HSI"
				: exchange.equals("INDEXDB") && symbol.equals("DAX")
				? "^GDAXI"
				: exchange.equals("INDEXDB") && symbol.equals("MDAX")
				? "^MDAXI"
				: exchange.equals("INDEXDB") && symbol.equals("TDXP")
				? "^TECDAX"
				: exchange.equals("INDEXEURO") && symbol.equals("PX1")
				? "^FCHI"
				: exchange.equals("KOSDAQ") && symbol.equals("KOSDAQ")
				? "^KOSDAQ"
				: exchange.equals("INDEXBVMF") && symbol.equals("IBOV")
				? "^BVSP"
				: exchange.equals("INDEXSWX") && symbol.equals("SMI")
				? "^SSMI"
				: exchange.equals("INDEXBME") && symbol.equals("IB")
				? "^IBEX"
				: exchange.equals("NZE") && symbol.equals("NZ50G")
				? "^NZ50"
				: exchange.equals("NZE") && symbol.equals("T10G")
				? "^NZ10G"
				: exchange.equals("NZE") && symbol.equals("ZXVG")
				? "^NZ15"
				: symbol;

		// These checks overwrite the result of the chain above. None of their pairs appears in the
		// chain, so the split into two blocks does not change any output.
		if (exchange.equals("KRX") && symbol.equals("KOSPI"))
			result = "^KOSPI";
		else if (exchange.equals("KRX") && symbol.equals("KOSPI200"))
			result = "^KOSPI200";
		else if (exchange.equals("INDEXBKK") && symbol.equals("SET"))
			result = "^SET.BK";
		else if (exchange.equals("INDEXBKK") && symbol.equals("SET50"))
			result = "^SET50.BK";
		else if (exchange.equals("INDEXNIKKEI") && symbol.equals("NI225"))
			result = "^N225";
		else if (exchange.equals("SGXINDEX") && symbol.equals("STI"))
			result = "^STI";

		return result;
	}
}
