/*
 * Binds stock quote rows, each a Map of String to String, and formats the change and
 * change-percent columns with a direction marker and colour. getView chooses between a light and a
 * dark binding from displayMode, which setDisplayMode can change after construction. Both bindings
 * read the same map keys in the same order. The change column is formatted first and leaves a
 * direction code behind. The percent column then uses that code to choose its sign and colour.
 */
package app.stock.adapter;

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

public class StockPriceAdapter extends SimpleAdapter {

    private List items;
    private LayoutInflater inflater;
    /**
     * Read on every getView call, so a change made through setDisplayMode affects only rows bound
     * after it.
     */
    private int displayMode;

    public StockPriceAdapter(Context context, List items,
                             int resource, String[] from, int[] to , int mode) {

        super(context, items, resource, from, to);
        displayMode = mode;
        inflater = LayoutInflater.from( context );
        this.items = items;
    }

    /**
     * Fills one row for the dark theme, using white as the neutral colour and green or red for a
     * rise or fall. A null view is inflated here; otherwise the passed view is reused.
     */
    @SuppressWarnings("unchecked")
    public View bindDarkThemeRow(int position, View view) {
        if (view == null) {
            view = inflater.inflate(R.layout.list_stock_dark, null);
        }
        // Bind the Stock Number data
        Map<String, String> itemMap = (Map<String, String>) items.get(position);
        String stockNumber = itemMap.get("tvStockNumber");
        TextView stockNumberView = (TextView) view.findViewById(R.id.tvStockNumber);
        stockNumberView.setText(stockNumber);

        // Bind the Stock Name data
        String stockName = itemMap.get("tvStockName");
        TextView stockNameView = (TextView) view.findViewById(R.id.tvStockName);
        stockNameView.setTextColor(Color.WHITE);
        stockNameView.setText(stockName);

        // Bind the Stock Strike Price data
        String stock = itemMap.get("tvStrikePrice");
        TextView strikePriceView = (TextView) view.findViewById(R.id.tvStrikePrice);
        strikePriceView.setText(stock);
        strikePriceView.setTextColor(Color.WHITE);

        // A strike price of exactly "-" marks a row with no price, and the change column then
        // falls through to the plain "-" branch.
        boolean negValue = ((stock != null) && (stock.equals("-")));
        String pair;

        // Bind the Stock Change data
        String nc = "-";

        // When the percent is "-", the change is forced to "-" as well, so both columns show the
        // placeholder together.
        if ("-".equals(itemMap.get("tvChangePercent"))) {
            pair = nc;
        } else {
            pair = itemMap.get("tvChange");
        }

        TextView changeView = (TextView) view.findViewById(R.id.tvChange);
        String symChange = "\u25B30.00";

        // The change column sets this direction code and the percent column reads it later, so the
        // change must be bound first.
        int changeColor = 0; // 0 unchanged, 1 up, 2 down
        if (!negValue && !pair.equals(nc)) {
            if (pair.length() > 0) {
                if (pair.substring(0, 1).equals("+")) {
                    pair = pair.substring(1, pair.length());
                    pair = "\u25B3" + pair; // white up-pointing triangle
                    // here is the code for setting color
                    changeView.setTextColor(Color.GREEN);
                    changeColor = 1;
                } else if (pair.substring(0, 1).equals("-")) {
                    pair = pair.substring(1, pair.length());
                    pair = "\u25BD" + pair;
                    // here is the code for setting color
                    changeView.setTextColor(Color.RED);
                    changeColor = 2;
                } else {
                    // here is the code for setting color
                    changeView.setTextColor(Color.WHITE);
                    // A value with no sign, such as "0.00", is replaced by the fixed symChange
                    // text and the code stays 0. An empty string skips the whole chain and is
                    // shown empty.
                    pair = symChange;
                }
            }
            changeView.setText(pair);
        } else {
            changeView.setTextColor(Color.WHITE);
            changeView.setText(nc);
        }

        // Bind the Stock ChangePercent data
        String dr = itemMap.get("tvChangePercent");
        TextView changePercentView = (TextView) view.findViewById(R.id.tvChangePercent);

        // A percent of "-" keeps its text and is only coloured neutral.
        if ("-".equals(dr)) {
            changePercentView.setTextColor(Color.WHITE);
        } else {
            if (dr != null && dr.length() > 0) {
                // A rise adds a plus sign, so "1.25" becomes "+1.25%". A fall keeps the given text
                // and only adds "%". A row with no direction shows symChange followed by "%".
                if (changeColor == 1) {
                    dr = "+" + dr;
                    changePercentView.setTextColor(Color.GREEN);
                } else if (changeColor == 2) {
                    changePercentView.setTextColor(Color.RED);
                } else {
                    changePercentView.setTextColor(Color.WHITE);
                    dr = symChange;
                }
                if (!dr.equals("-")) {
                    dr = dr + "%";
                }
            }
        }
        changePercentView.setText(dr);

        return view;
    }

    /**
     * Does not rebind anything itself; rows already shown keep their theme until they are bound
     * again.
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Repeats the dark binding with black as the neutral colour and opaque ARGB green 0xFF008000
     * for a rise.
     */
    @SuppressWarnings("unchecked")
    public View bindLightThemeRow(int position, View view) 
    {
        if (view == null) {
            view = inflater.inflate(R.layout.list_stock_dark, null);
        }

        // Bind the Stock Number data
        Map<String, String> itemMap = (Map<String, String>) items.get(position);
        String stockNumber = itemMap.get("tvStockNumber");
        TextView stockNumberView = (TextView) view.findViewById(R.id.tvStockNumber);
        stockNumberView.setText(stockNumber);

        // Bind the Stock Name data
        String stockName = itemMap.get("tvStockName");
        TextView stockNameView = (TextView) view.findViewById(R.id.tvStockName);
        stockNameView.setTextColor(Color.BLACK);
        stockNameView.setText(stockName);

        // Bind the Stock Strike data
        String stock = itemMap.get("tvStrikePrice");
        TextView strikePriceView = (TextView) view.findViewById(R.id.tvStrikePrice);
        strikePriceView.setText(stock);
        strikePriceView.setTextColor(Color.BLACK);

        boolean neg = ((stock != null) && (stock.equals("-")));

        //Bind the Change data  
        String pair;
        String nc = "-";
        if ("-".equals(itemMap.get("tvChangePercent"))) {
            pair = nc;
        } else {
            pair = itemMap.get("tvChange");
        }

        TextView changeView = (TextView) view.findViewById(R.id.tvChange);
        int changeColor = 0; // 0 unchanged, 1 up, 2 down
        String symChange = "\u25B30.00";

        // Same rule as the dark binding: a strike of "-" or a change of "-" shows the plain
        // placeholder in the neutral colour.
        if (!neg && !pair.equals(nc)){
            if (pair.length() > 0){
                if (pair.substring(0, 1).equals("+")){
                    pair = pair.substring(1,pair.length());
                    pair = "\u25B3" + pair ; // white up-pointing triangle
                    // here is the code for setting color
                    changeView.setTextColor(0xFF008000);
                    changeColor = 1;
                }else if (pair.substring(0, 1).equals("-")){
                    pair = pair.substring(1,pair.length());
                    pair = "\u25BD" + pair;
                    // here is the code for setting color
                    changeView.setTextColor(Color.RED);
                    changeColor = 2;
                }else{
                    // here is the code for setting color
                    changeView.setTextColor(Color.BLACK);
                    pair = symChange;
                }
            }
            changeView.setText(pair);
        }else{
            changeView.setTextColor(Color.BLACK);
            changeView.setText(nc);
        }

        // Bind the Change Percentage data
        String dr = itemMap.get("tvChangePercent");
        TextView changePercentView = (TextView) view.findViewById(R.id.tvChangePercent);

        if ("-".equals(dr)){
            changePercentView.setTextColor(Color.BLACK);
        }else{
            if (dr != null && dr.length() > 0) {
                if (changeColor == 1){
                    dr = "+" + dr;
                    changePercentView.setTextColor(0xFF008000);
                }else if (changeColor == 2){
                    changePercentView.setTextColor(Color.RED);
                }else{
                    changePercentView.setTextColor(Color.BLACK);
                    // Unlike the dark binding, a row with no direction shows "+0.00", which
                    // becomes "+0.00%" after the suffix step.
                    dr = "+0.00";
                }
                if (!dr.equals("-")){
                    dr = dr + "%";
                }
            }
        }
        changePercentView.setText(dr);

        return view;
    }

    public int getCount() {
        return items.size();
    }
   
    public Object getItem (int position) {
        return items.get(position);
    }
   
    public long getItemId (int position) {
        // The position is the id, as in the list adapter.
        return position;
    }

    public View getView (int position, View view, ViewGroup parent) {
        // Any mode other than themeLight falls back to the dark binding.
        if(displayMode == QuoteConstants.themeLight) {
            return bindLightThemeRow(position, view);
        } else {
            return bindDarkThemeRow(position, view);
        }
    }

}
