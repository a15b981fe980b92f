package drag;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.watchlist.edit.StockEditAdapter;

/**
 * Lets the rows of the watch-list edit page be dragged up and down. Each step of a drag is made
 * in the adapter's lists through moveItem. Drags start only from the row's handle (the adapter
 * asks the ItemTouchHelper for them), so a long press does not start one, and rows cannot be
 * swiped away.
 */
public class StockDragCallback extends ItemTouchHelper.Callback {

    private StockEditAdapter adapter;

    public StockDragCallback(StockEditAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {

        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {

        adapter.moveItem(viewHolder.getBindingAdapterPosition(),
                target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder,
                         int direction) {
    }
}
