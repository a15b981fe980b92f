/*
 * Binds a list of stock rows, each a Map of String to String, into rows of symbol, name, exchange
 * and type text. The mode given at construction picks the light or dark row layout when a row is
 * first inflated. Recycled row views are reused as they are, and each position's fields are
 * written over them.
 */
package app.stock.adapter;

import finance.symbol.QuoteConstants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class StockListAdapter extends SimpleAdapter {

   private List items;
   private LayoutInflater inflater;
   /**
    * Compared only with QuoteConstants.themeLight; any other value selects the dark layout.
    */
   private int displayMode;

   
   public StockListAdapter(Context context, List items, 
         int resource, String[] from, int[] to, int mode) {
      
      super(context, items, resource, from, to);
      displayMode = mode;
      inflater = LayoutInflater.from( context );
      this.items = items;

   }
   
   public int getCount() {
      return items.size();
   }
   
   public Object getItem (int position) {
      return items.get(position);
   }
   
   public long getItemId (int position) {
      // The position doubles as the id, so an id names a slot in the list rather than a particular
      // stock.
      return position;
   }
   
   @SuppressWarnings("unchecked")
public View getView (int position, View view, ViewGroup parent) {
      View listItem=null;
      // Inflates only when no recycled view is given, so a reused view keeps the layout it was
      // first inflated with.
      if (view == null) {
          if(displayMode == QuoteConstants.themeLight) {
            listItem= inflater.inflate(R.layout.list_stock_item_light, null );
          } else {
            listItem= inflater.inflate(R.layout.list_stock_item_dark, null );
          }
      } else {
          listItem = view;
      }
      
      // The item must be a Map of String to String or this cast fails at runtime.
      Map<String, String> map = (Map<String, String>) items.get(position);
      String stockNumber = map.get("stock_number");
      TextView stockNumberView = (TextView) listItem.findViewById(R.id.lblSymbol);
      stockNumberView.setText(stockNumber);
      
      String stockName = map.get("stock_name");
      TextView stockNameView = (TextView) listItem.findViewById(R.id.lblName);
      stockNameView.setText(stockName);

      String stockExch = map.get("stock_exch_disp");
      TextView stockExchView = (TextView) listItem.findViewById(R.id.lblExch);
      // Wraps the exchange in parentheses, so "NYSE" becomes "(NYSE)".
      stockExchView.setText("("+stockExch+")");
      
      String stockType = map.get("stock_type");
      TextView stockTypeView = (TextView) listItem.findViewById(R.id.lblType);
      stockTypeView.setText(stockType);
      
      return listItem;
   }

}
