/*
 * Binds each row map of display strings to a row view. The colour scheme picks the layout and the
 * text colours, and sign prefixes on the two change fields become arrow symbols and colours.
 * getCount and getItem read the same list given to the superclass, so rows come straight from it.
 */
package app.stock;

import finance.symbol.QuoteConstants;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class StockListAdapter extends SimpleAdapter
{
	private LayoutInflater inflater;
	/**
	 * The row list, each element a Map from view-id names to String values; getView reads rows
	 * from it directly.
	 */
	private List items;
	/**
	 * Compared against QuoteConstants themeLight and themeDark to choose the layout and the text
	 * colours.
	 */
	private int colorScheme;

	public StockListAdapter(Context context, List data, int resource, String[] from, int[] to, int colorScheme)
	{
		super(context, data, resource, from, to);
		this.inflater = LayoutInflater.from(context);
		this.items = data;
		this.colorScheme = colorScheme;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int k = items.size();
		// A position past the end is clamped to the last row; for example, position 5 with 3 rows
		// shows row 2.
		if (position >= k)
			position = k - 1;
		
		// Only a fresh view is inflated; a recycled convertView is reused, and its texts are
		// overwritten below.
		if (convertView == null)
		{
			// Only themeLight gets entry_normal; every other scheme inflates entry_holding.
			if (colorScheme == QuoteConstants.themeLight)
				convertView = inflater.inflate(R.layout.entry_normal, null);
			else
				convertView = inflater.inflate(R.layout.entry_holding, null);
		}
		
		// Down moves below use Color.RED in every scheme; only these two colours vary.
		int neutralColor, upColor;
		// Only themeDark gets white and bright green; every other scheme uses black and dark
		// green.
		if (colorScheme == QuoteConstants.themeDark)
		{
			neutralColor = Color.WHITE;
			upColor = Color.GREEN;
		}
		else
		{
			neutralColor = Color.BLACK;
			upColor = Color.rgb(0 , 128, 0);
		}
		
		@SuppressWarnings("unused")
		String codeString, numberString, stockValueString, originalValueString, totalValueString, changeString, totalProfitString, profitChangeString, qtyString;
		int changeColor, profitChangeColor;

		Map map = (Map) items.get(position);
		codeString = (String) map.get("tvStockName");
		((TextView)convertView.findViewById(R.id.tvStockName)).setText(codeString);

		codeString = (String) map.get("tvStockType");
		numberString = (String) map.get("tvStockNumber");
		((TextView)convertView.findViewById(R.id.tvStockNumber)).setText(numberString);
			
		stockValueString = (String) map.get("tvStockPrice");
		((TextView)convertView.findViewById(R.id.tvStockPrice)).setText(stockValueString);

		originalValueString = (String) map.get("tvStockChange");
		TextView textView = (TextView)convertView.findViewById(R.id.tvStockChange);
		// The first character encodes direction: '+' and 'u' give hollow and filled up triangles
		// in upColor, and 'w' and '-' give filled and hollow down triangles in red. 'e' shows a
		// bare dash, and any other lead shows a hollow up triangle with 0.00. For example, "+1.25"
		// becomes a hollow up triangle followed by 1.25.
		if (originalValueString != null && originalValueString.length() > 0)
		{
			if (originalValueString.substring(0, 1).equals("+"))
			{
				changeString = "\u25b3" + originalValueString.substring(1, originalValueString.length());
				changeColor = upColor;
			}
			else if (originalValueString.substring(0, 1).equals("u"))
			{
				changeString = "\u25B2" + originalValueString.substring(1, originalValueString.length());
				changeColor = upColor;
			}
			else if (originalValueString.substring(0, 1).equals("w"))
			{
				changeString = "\u25BC" + originalValueString.substring(1, originalValueString.length());
				changeColor = Color.RED;
			}
			else if (originalValueString.substring(0, 1).equals("-"))
			{
				changeString = "\u25BD" + originalValueString.substring(1, originalValueString.length());
				changeColor = Color.RED;
			}
			else if (originalValueString.substring(0, 1).equals("e"))
			{
				changeString = "-";
				changeColor = neutralColor;
			}
			else
			{
				changeString = "\u25b30.00";
				changeColor = neutralColor;
			}

			textView.setTextColor(changeColor);
		}
		else
			changeString = originalValueString;
		// A null or empty change value arrives here unchanged, and the text colour is left as it
		// was.
		textView.setText(changeString);

		totalValueString = (String) map.get("tvTotalBuyValue");
		((TextView)convertView.findViewById(R.id.tvTotalBuyValue)).setText(totalValueString);

		totalValueString = (String) map.get("tvTotalCurrentValue");
		((TextView)convertView.findViewById(R.id.tvTotalCurrentValue)).setText(totalValueString);

		totalProfitString = (String) map.get("tvTotalProfit");
		((TextView)convertView.findViewById(R.id.tvTotalProfit)).setText(totalProfitString);

		profitChangeString = (String) map.get("tvProfitChange");
		TextView tvProfitChange = (TextView)convertView.findViewById(R.id.tvProfitChange);
		// The dash default survives only the 'e' branch. '+' and '-' pick upColor or red, any
		// other lead is neutral, and all leads but 'e' show the raw value; for example, "-3.10"
		// appears in red.
		String profitText = "-";
		if (profitChangeString != null && profitChangeString.length() > 0)
		{
			String sign = profitChangeString.substring(0, 1);
			if (sign.equals("+"))
			{
				profitChangeColor = upColor;
				profitText = profitChangeString;
			}
			else if (sign.equals("-"))
			{
				profitChangeColor = Color.RED;
				profitText = profitChangeString;
			}
			else if (sign.equals("e"))
			{
				profitChangeColor = neutralColor;
			}
			else
			{
				profitChangeColor = neutralColor;
				profitText = profitChangeString;
			}
			tvProfitChange.setTextColor(profitChangeColor);
		}
		else
			profitText = profitChangeString;
		// As with the change field, a null or empty value is shown as is, without touching the
		// colour.
		tvProfitChange.setText(profitText);

		// A present quantity is wrapped in parentheses in both tvBuyQty1 and tvBuyQty2, so "100"
		// shows as "(100)".
		qtyString = (String) map.get("tvBuyQty1");
		// With no quantity, the profit change and both quantity views are blanked.
		if (qtyString == null || qtyString.length() <= 0) {
			tvProfitChange.setText("");
			((TextView)convertView.findViewById(R.id.tvBuyQty1)).setText("");
			((TextView)convertView.findViewById(R.id.tvBuyQty2)).setText("");
			return convertView;
		}
		
		((TextView)convertView.findViewById(R.id.tvBuyQty1)).setText("(" + qtyString + ")");
		((TextView)convertView.findViewById(R.id.tvBuyQty2)).setText("(" + qtyString + ")");
		
		return convertView;
	}
}
