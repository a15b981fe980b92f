package drag;

import android.graphics.Color;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.edit.StockEditAdapter;

import finance.symbol.QuoteConstants;

/**
 * Lets the rows of the edit list be dragged up and down; each step moves the row in the adapter's
 * lists. The dragged row is coloured while it moves and gets the theme's screen colour back after.
 */
public class DragCallback extends ItemTouchHelper.Callback {
    private final StockEditAdapter adapter;
    private final int theme;

    public DragCallback(StockEditAdapter adapter, int theme) {
        this.adapter = adapter;
        this.theme = theme;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        adapter.moveItem(from.getAdapterPosition(), to.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            viewHolder.itemView.setBackgroundColor(Color.parseColor("#FFB300"));
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setBackgroundColor(Color.parseColor(
                theme == QuoteConstants.themeLight ? "#FFFFFF" : "#212121"));
    }
}
