package com.lorrilix.yourstock.edit;

/**
 * Told by the edit adapter when a row's drag handle is pressed, so the row can start dragging.
 */
public interface DragListener {
    void onDragStart(StockEditAdapter.ViewHolder holder);
}
