package currency;

import finance.symbol.QuoteConstants;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorrilix.yourstock.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

/**
 * Rows of the exchange-rate list: the bound views as in SimpleAdapter, plus the row's
 * "tvCountry" in R.id.tvCountry. A numeric "tvRate" is shown with digits fraction digits, or
 * with two when it is at least largeRate (e.g. 1000), such as USD/IDR; "-" and other text are
 * shown as they are. The row maps themselves are not changed.
 */
public class RateAdapter extends SimpleAdapter {
	private List items;
	private int[] to;
	private int textColor;
	private double largeRate;
	private int digits;

	public RateAdapter(Context context, List items, int resource, String[] from, int[] to,
			String largeRate, int theme, int digits) {
		super(context, items, resource, from, to);
		this.items = items;
		this.to = to;
		this.largeRate = Double.parseDouble(largeRate);
		this.digits = digits;
		textColor = (theme == QuoteConstants.themeLight) ? Color.BLACK : Color.WHITE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Map row = (Map) items.get(position);
		TextView country = (TextView) view.findViewById(R.id.tvCountry);
		country.setText((String) row.get("tvCountry"));
		country.setTextColor(textColor);
		for (int id : to) {
			((TextView) view.findViewById(id)).setTextColor(textColor);
		}

		TextView rateView = (TextView) view.findViewById(R.id.tvRate);
		try {
			double rate = Double.parseDouble((String) row.get("tvRate"));
			NumberFormat format = NumberFormat.getInstance();
			int fraction = (rate >= largeRate) ? 2 : digits;
			format.setMinimumFractionDigits(fraction);
			format.setMaximumFractionDigits(fraction);
			rateView.setText(format.format(rate));
		} catch (Exception e) { }
		return view;
	}
}
