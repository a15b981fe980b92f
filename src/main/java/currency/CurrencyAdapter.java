package currency;

import finance.symbol.QuoteConstants;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrilix.yourstock.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the base-currency picker: the bound views as in SimpleAdapter, plus the row's
 * "tvCountry" in R.id.tvCountry. The row at selected (the current base) is highlighted, with
 * black text in either theme.
 */
public class CurrencyAdapter extends SimpleAdapter {
	private List items;
	private int[] to;
	private int textColor;
	private int selected;

	public CurrencyAdapter(Context context, List items, int resource, String[] from, int[] to,
			int theme, int selected) {
		super(context, items, resource, from, to);
		this.items = items;
		this.to = to;
		this.selected = selected;
		textColor = (theme == QuoteConstants.themeLight) ? Color.BLACK : Color.WHITE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		int color = (position == selected) ? Color.BLACK : textColor;
		TextView country = (TextView) view.findViewById(R.id.tvCountry);
		country.setText((String) ((Map) items.get(position)).get("tvCountry"));
		country.setTextColor(color);
		for (int id : to) {
			((TextView) view.findViewById(id)).setTextColor(color);
		}
		view.setBackgroundColor(position == selected ? 0xFFFFB300 : Color.TRANSPARENT);
		return view;
	}
}
