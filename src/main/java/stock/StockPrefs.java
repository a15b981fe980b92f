/*
 * Reads and writes the app's settings and stock lists in one private SharedPreferences file, with
 * a built-in default for each key. Lists are strings of entries whose fields are separated by ";"
 * and which each end with "@@". The count methods share one loop that counts "@@" markers.
 * resolveStockIndex keeps a stored index list only while its entry count matches the caller's
 * default. Setters use apply, so a value reads back at once while the disk write finishes later.
 */
package stock;

import android.content.Context;
import android.content.SharedPreferences;

public class StockPrefs
{
	private Context context;
	/**
	 * Package-private, so classes in this package can read keys directly.
	 */
	SharedPreferences prefs;

	public StockPrefs(Context context)
	{
		this.context = context;
		// Every key below lives in this single file.
		this.prefs = context.getSharedPreferences("xStockInfo", Context.MODE_PRIVATE);
	}

	/**
	 * Read back by resolveStockIndex under the same key.
	 */
	public void setStockIndex(String stockIndex)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("xStockIndicex", stockIndex);

		editor.apply();
	}

	public void setUsStockSupported(boolean isSupported)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("isSupportedUsStock", isSupported);

		editor.apply();
	}

	public String getAllPortfolios()
	{
		// Default of three entries, each six ";" fields closed by "@@".
		String portfolios = "/m/02xl7_4;ASX;NAB;National Australia Bank Ltd.;15;15;100@@/g/1hbvtx930;ASX;CSL;CSL Limited;250;250;100@@/g/1dv9rzrp;ASX;GMG;Goodman Group;15;15;100@@";

		return prefs.getString("xAllPortfolios", portfolios);
	}

	public String getErCurrency()
	{
		return prefs.getString("ErCurrency", "AUD");
	}

	public int getChartMode()
	{
		return prefs.getInt("ChartMode", 2);
	}

	public int countStockEntries(final String id)
	{
		String list = getStockData(id);
		int nb = 0;
		int len = list.length();

		for (int i = 0; i < len; i++)
		{
			int idx = list.indexOf("@@");

			if (idx >= 0)
			{
				nb = nb + 1;
				list = list.substring(idx + 1);
			}
			else
				break;
		}

		return nb;
	}

	public String[] getErItems()
	{
		String erItems = "AUD,USD,EUR,GBP,NZD,CNY,HKD,JPY,CAD,BRL,CHF,KRW,IDR,INR,MYR,RUB,SGD,THB,TWD";

		// The stored value must also be comma-separated.
		return prefs.getString("ErItems", erItems).split(",");
	}

	public String getErData()
	{
		return prefs.getString("ErErData", "");
	}

	public String getLocale()
	{
		// Comes from StockConstants, not from the preferences file.
		return StockConstants.locale;
	}

	public String getErDateTime()
	{
		return prefs.getString("ErDateTime", "");
	}

	public String getPage()
	{
		return prefs.getString("Page", "1");
	}

	public int countPortfolios()
	{
		String portfolios = getAllPortfolios();
		int nb = 0;
		int len = portfolios.length();

		for (int i = 0; i < len; i++)
		{
			int idx = portfolios.indexOf("@@");

			if (idx >= 0)
			{
				nb = nb + 1;
				portfolios = portfolios.substring(idx + 1);
			}
			else
				break;
		}

		return nb;
	}

	public String getStockData(String id)
	{
		String def = "";

		// Only id "1" has a non-empty default; any other unsaved id yields "", which counts as
		// zero entries.
		if (id.equals("1"))
			def = "/m/074gww;INDEXASX;XAO;All Ordinaries;-;-;-;-@@/m/02xl7_4;ASX;NAB;National Australia Bank Ltd.;-;-;-;-@@/g/1dttbgj4;ASX;RIO;Rio Tinto Limited;-;-;-;-@@/g/1hbvp3rvb;ASX;BHP;BHP Group Ltd;-;-;-;-@@/g/1hbvtx930;ASX;CSL;CSL Limited;-;-;-;-@@";

		return prefs.getString("xStock_" + id, def);
	}

	/**
	 * Returns the stored list only if it is non-empty and has as many entries as stockIndicies;
	 * otherwise it returns stockIndicies. With nothing stored, getString returns the argument
	 * itself. A stored list of 3 entries against a given list of 4 is ignored.
	 */
	public String resolveStockIndex(String stockIndicies)
	{
		String data = stockIndicies;
		String stockIndex = prefs.getString("xStockIndicex", stockIndicies);

		if (stockIndex == null || stockIndex.length() <= 0)
			data = stockIndicies;
		else
		{
			if (countEntries(stockIndex) != countEntries(stockIndicies))
				data = stockIndicies;
			else
				data = stockIndex;
		}

		return data;
	}

	public int countIndexEntries(final String data)
	{
		String list = resolveStockIndex(data);
		int nb = 0;
		int len = list.length();

		for (int i = 0; i < len; i++)
		{
			int idx = list.indexOf("@@");

			if (idx >= 0)
			{
				nb = nb + 1;
				list = list.substring(idx + 1);
			}
			else
				break;
		}

		return nb;
	}

	public int countEntries(final String data)
	{
		String list = data;
		int nb = 0;
		int len = list.length();

		for (int i = 0; i < len; i++)
		{
			int idx = list.indexOf("@@");

			if (idx >= 0)
			{
				nb = nb + 1;
				list = list.substring(idx + 1);
			}
			else
				break;
		}

		return nb;
	}

	public int getDefaultMode()
	{
		return StockConstants.themeLight;
	}

	/**
	 * Compares symbol with the first ";" field of each entry and skips entries with fewer than two
	 * fields. Empty data returns false at once.
	 */
	public boolean containsStock(final String symbol, String id)
	{
		String data = getStockData(id);

		if (data.equals("")) return false;

		boolean found = false;
		String[] allItems = data.split("@@");

		for (String item: allItems)
		{
			String[] values = item.split(";");

			if (values.length <= 1) continue;
			if (values[0].equals(symbol))
			{
				found = true;
				break;
			}
		}

		return found;
	}

	public boolean isUsStockSupported()
	{
		return prefs.getBoolean("isSupportedUsStock", false);
	}
	
	public void setAllPortfolios(String portfolios)
	{
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("xAllPortfolios", portfolios);
		
		editor.apply();
	}

	public void setErCurrency(String currency)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("ErCurrency", currency);

		editor.apply();
	}

	public void setChartMode(int mode)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("ChartMode", mode);

		editor.apply();
	}

	public void setErData(String erData)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("ErErData", erData);

		editor.apply();
	}

	public void setErDateTime(String erDateTime)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("ErDateTime", erDateTime);

		editor.apply();
	}

	public void setPage(String page)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("Page", page);

		editor.apply();
	}

	public void setNbRate(boolean rate)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("NbRate", rate);

		editor.apply();
	}

	public boolean isNbRate()
	{
		return prefs.getBoolean("NbRate", false);
	}

	/**
	 * Counts one launch; true once the count passes the limit that resetLaunchCounts sets (no
	 * limit before the first reset).
	 */
	public boolean countLaunch()
	{
		long count = prefs.getLong("NbLaunchCount", 0) + 1;

		prefs.edit().putLong("NbLaunchCount", count).apply();

		return count > prefs.getLong("MaxLaunchCount", 0);
	}

	public void resetLaunchCounts()
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong("NbLaunchCount", 0);
		// After a reset, countLaunch returns false for the next 30 calls (counts 1 to 30) and true
		// from the 31st on.
		editor.putLong("MaxLaunchCount", 30);

		editor.apply();
	}

	public void setStockData(String id, String portfolios)
	{
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("xStock_" + id, portfolios);

		editor.apply();
	}
}
