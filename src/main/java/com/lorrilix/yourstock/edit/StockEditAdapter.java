/*
 * Binds the edit screen's rows to list items. Each item shows a 1-based position, a checkbox,
 * "type: symbol" without its exchange suffix, and the name. The adapter holds the caller's four
 * lists by reference. It writes checkbox changes into checked and drag moves into all four lists,
 * so the activity sees them without copying. A touch-down on a row's drag handle passes that row's
 * holder to listener.onDragStart.
 */
package com.lorrilix.yourstock.edit;

import finance.symbol.QuoteConstants;
import finance.symbol.SymbolSuffixStripper;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.R;

import java.util.ArrayList;

public class StockEditAdapter extends RecyclerView.Adapter {
    private ArrayList symbols;
    private ArrayList names;
    private ArrayList checked;
    private ArrayList labels;
    private DragListener listener;
    private int theme;

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView detailView;
        TextView priceView;
        TextView positionView;
        CheckBox checkBox;
        ImageView dragHandle;
        ViewHolder self;

        public ViewHolder(View v) {
            super(v);
            detailView = v.findViewById(R.id.detailtext);
            priceView = v.findViewById(R.id.pricetext);
            positionView = v.findViewById(R.id.itemposition);
            dragHandle = v.findViewById(R.id.dragitem);
            checkBox = v.findViewById(R.id.stockcheckbox);
            self = this;

            // Set dragging handle with listener
            dragHandle.setOnTouchListener((view, event) -> onTouch(view, event));
        }

        /**
         * Returns false so the touch isn't consumed and the handle still gets normal touch
         * handling.
         */
        private boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                listener.onDragStart(self);
            }
            return false;
        }
    }

    public StockEditAdapter(ArrayList symbols, ArrayList names, ArrayList checked,
                            ArrayList labels, int theme, DragListener listener) {
        this.symbols = symbols;
        this.names = names;
        this.checked = checked;
        this.labels = labels;
        this.theme = theme;
        this.listener = listener;
    }

    /**
     * position comes from getAdapterPosition when the box changes, so it follows moves made after
     * binding. Checked is stored as 1 and unchecked as 0.
     */
    private void onCheckChanged(ViewHolder holder, int position, CompoundButton v, boolean isChecked) {
        holder.checkBox.setChecked(isChecked);
        if (isChecked) {
            checked.set(position, 1);
        } else {
            checked.set(position, 0);
        }
    }

    /**
     * Removes the item from each list and inserts it at newPosition, keeping all four aligned.
     * Example: [A,B,C] moved 0 to 2 becomes [B,C] after removal and [B,C,A] after insertion.
     */
    public void moveItem(int oldPosition, int newPosition) {
        String symbolItem = (String) symbols.get(oldPosition);
        String nameItem = (String) names.get(oldPosition);
        String labelItem = (String) labels.get(oldPosition);
        Integer checkedStatus = (Integer) checked.get(oldPosition);

        // Remove origin data
        symbols.remove(oldPosition);
        names.remove(oldPosition);
        checked.remove(oldPosition);
        labels.remove(oldPosition);

        // Add new postion data
        symbols.add(newPosition, symbolItem);
        names.add(newPosition, nameItem);
        checked.add(newPosition, checkedStatus);
        labels.add(newPosition, labelItem);

        // Notify data changed
        this.notifyItemMoved(oldPosition, newPosition);
    }

    @Override
    public int getItemCount() {
        // The checked list's size equals the other lists' sizes as long as all four change
        // together, as in moveItem and the activity's delete.
        return checked.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindRow((ViewHolder) viewHolder, position);
    }

    public void bindRow(ViewHolder holder, int position) {
        holder.positionView.setText(String.valueOf(position + 1));
        // Set the listener.
        holder.checkBox.setOnCheckedChangeListener((v, isChecked) -> onCheckChanged(holder, holder.getAdapterPosition(), v, isChecked));

        if ( ((Integer) checked.get(position)).intValue() == 1 ) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // Remove exchange suffix
        String type = (String) labels.get(position);
        String symbol = (String) symbols.get(position);
        // Only the displayed text loses the suffix; the stored symbol is unchanged and removal
        // depends on the type.
        symbol = SymbolSuffixStripper.stripExchangeSuffix(symbol, type);
        // Set formatted symbol (without exchange suffix)
        holder.detailView.setText( type + ": " + symbol );

        holder.priceView.setText( (String) names.get(position) );
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // The light theme uses stockitem; any other theme uses the night layout.
        if (theme == QuoteConstants.themeLight) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stockitem, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.stockitemnight, parent, false);
        }
        // Consturct ViewHolder class
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }
}
