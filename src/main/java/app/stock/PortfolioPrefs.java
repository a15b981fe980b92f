/*
 * Reads and writes portfolio records and a language tag in one private SharedPreferences file; the
 * setters save asynchronously through apply.
 */
package app.stock;

import android.content.Context;
import android.content.SharedPreferences;

public class PortfolioPrefs
{
	private Context context;
	private SharedPreferences prefs;

	public PortfolioPrefs(Context context)
	{
		this.context = context;
		prefs = context.getSharedPreferences("StockPortfoliosInfo", Context.MODE_PRIVATE);
	}

	public String getAllPortfolios()
	{
		// Records are ';'-separated fields, each ended by "@@"; with nothing stored, a built-in
		// list of three records is returned.
		return prefs.getString("AllPortfolios", "ASX;NAB.AX;National Australia Bank Limited;18;18;100@@ASX;RIO.AX;Rio Tinto Limited;70;70;100@@ASX;WBC.AX;Westpac Banking Corporation;18;18;100@@");
	}

	public String getLangCountry()
	{
		String result = "en-US";

		String stored ;
		try
		{
			stored = prefs.getString("langCountry", "en-US");
			String[] parts;
			// Joins the first two parts with a dash, so "en_US" becomes "en-US". For "en_",
			// reading the second part throws; the exception is caught and en-US is kept.
			if (stored.indexOf("_") > 0) {
				parts = stored.split("_");
				result = parts[0] + "-" + parts[1];
			}
			else if (stored.indexOf("-") > 0) {
				parts = stored.split("-");
				result = parts[0] + "-" + parts[1];
			}
		}
		catch (Exception e)
		{
		}

		return result;
	}

	public int getPortfolioCount()
	{
		String str = getAllPortfolios();
		int length = str.length();
		int count = 0;
		// Counts "@@" terminators. Each match advances one character, so its leftover '@' cannot
		// pair with the next record's text; the default string counts 3.
		for (int j = 0; ; j++)
		{
			if (j >= length)
				return count;
			if (str.indexOf("@@") < 0)
				return count;
			count++;
			str = str.substring(str.indexOf("@@") + 1);
		}
	}

	public void setAllPortfolios(String portfolios)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AllPortfolios", portfolios);
		editor.apply();
	}

	public void setLangCountry(String langCountry)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("langCountry", langCountry);
		editor.apply();
	}
}
