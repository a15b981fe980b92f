package blog;

import finance.symbol.QuoteConstants;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A SimpleAdapter whose bound text views take the theme's text colour: black for
 * QuoteConstants.themeLight, white for any other theme.
 */
public class BlogAdapter extends SimpleAdapter {
	private int[] to;
	private int textColor;

	public BlogAdapter(Context context, List items, int resource, String[] from, int[] to, int theme) {
		super(context, items, resource, from, to);
		this.to = to;
		textColor = (theme == QuoteConstants.themeLight) ? Color.BLACK : Color.WHITE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		for (int id : to) {
			((TextView) view.findViewById(id)).setTextColor(textColor);
		}
		return view;
	}
}
