/*
 * Displays the editable watchlist as rows with a number, name, type, checkbox and drag handle. The
 * rows come from five parallel lists that the creating activity also holds and changes. The
 * adapter writes checkbox state into the shared flag list and reorders all five lists in moveItem,
 * so the activity sees these edits without copying anything. A press on a row's handle goes out
 * through StockEditListener so the owner can start a drag.
 */
package com.lorrilix.yourstock.watchlist.edit;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.goo.R;

import java.util.ArrayList;

public class StockEditAdapter extends RecyclerView.Adapter {

    /**
     * Receives handle presses; the activity passes a callback that starts an ItemTouchHelper drag.
     */
    private StockEditListener listener;

    /**
     * The five lists are parallel: index i in each describes the same stock, so every insert,
     * remove or move must change all five together. They are the same list objects the activity
     * owns.
     */
    private ArrayList names;
    private ArrayList types;
    /**
     * Holds Integer 1 for a checked row and 0 otherwise.
     */
    private ArrayList checkedFlags;
    private ArrayList exchanges;
    private ArrayList codes;

    public StockEditAdapter(ArrayList names,
                            ArrayList types,
                            ArrayList checkedFlags,
                            ArrayList exchanges,
                            ArrayList codes,
                            StockEditListener listener) {

        this.names = names;
        this.types = types;
        this.checkedFlags = checkedFlags;
        this.exchanges = exchanges;
        this.codes = codes;
        this.listener = listener;
    }

    /**
     * Stores the checkbox state as 1 or 0 at the given position. The caller passes the holder's
     * current adapter position, so the flag follows the row after moves.
     */
    private void onCheckChanged(StockViewHolder holder,
                               int position,
                               CompoundButton buttonView,
                               boolean isChecked) {

        holder.checkBox.setChecked(isChecked);

        if (isChecked) {
            checkedFlags.set(position, 1);
        } else {
            checkedFlags.set(position, 0);
        }
    }

    /**
     * Reorders all five lists by removing and then inserting, so the rows in between shift. Moving
     * from 0 to 2 in [A, B, C] removes A to give [B, C], then inserts at 2 to give [B, C, A]. Both
     * indexes must lie within the lists.
     */
    public void moveItem(int from,
                         int to) {

        String name = (String) names.get(from);
        String type = (String) types.get(from);
        String exchange = (String) exchanges.get(from);
        String code = (String) codes.get(from);
        Integer flag = (Integer) checkedFlags.get(from);

        flag.intValue();

        names.remove(from);
        types.remove(from);
        checkedFlags.remove(from);
        exchanges.remove(from);
        codes.remove(from);

        names.add(to, name);
        types.add(to, type);
        checkedFlags.add(to, flag);
        exchanges.add(to, exchange);
        codes.add(to, code);

        // Tells the RecyclerView to animate the move instead of rebinding every row.
        notifyItemMoved(from, to);
    }

    @Override
    public int getItemCount() {
        // The flag list stands for all five lists because they share one length.
        return checkedFlags.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int i) {

        bindItem((StockViewHolder) holder, i);
    }

    public void bindItem(final StockViewHolder holder, final int position) {

        // Rows are numbered from 1.
        holder.numberView.setText(String.valueOf(position + 1));

        // The listener is installed before setChecked below, so any change event that call fires
        // goes to this holder's current listener. The listener reads the adapter position when it
        // fires, not the position it was bound at.
        holder.checkBox.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onCheckChanged(holder, holder.getAdapterPosition(), buttonView, isChecked));

        if (((Integer) checkedFlags.get(position)).intValue() == 1) {
            holder.checkBox.setChecked(true);
        }
        else {
            holder.checkBox.setChecked(false);
        }

        holder.nameView.setText((CharSequence) names.get(position));
        holder.typeView.setText((CharSequence) types.get(position));
    }

    @Override
    public StockViewHolder onCreateViewHolder(ViewGroup parent,
                                              int viewType) {

        // Inflates with attachToRoot false because RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_stock_edit_item, parent, false);

        return new StockViewHolder(view);
    }

    /**
     * Caches the row's views and turns a press on the drag icon into a call to the adapter's
     * listener.
     */
    public class StockViewHolder extends RecyclerView.ViewHolder {

        StockViewHolder holder;
        TextView numberView;
        TextView nameView;
        TextView typeView;
        ImageView touchIcon;
        CheckBox checkBox;

        public StockViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.stock_edit_item_name);
            typeView = itemView.findViewById(R.id.stock_edit_item_type);
            numberView = itemView.findViewById(R.id.stock_edit_item_number);
            touchIcon = itemView.findViewById(R.id.stock_edit_item_touch);
            checkBox = itemView.findViewById(R.id.stock_edit_item_check);

            // Keeps a reference to itself for the touch callback.
            holder = this;
            touchIcon.setOnTouchListener((v, event) -> onIconTouch(v, event));
        }

        /**
         * Reports only ACTION_DOWN, so a drag can begin as soon as the handle is pressed.
         * Returning false leaves the event unconsumed.
         */
        private boolean onIconTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                listener.onHandleTouch(holder);
            }

            return false;
        }
    }
}
