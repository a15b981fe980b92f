/*
 * Callback the edit adapter uses to report a press on a row's drag handle.
 */
package com.lorrilix.yourstock.watchlist.edit;

public interface StockEditListener {
    void onHandleTouch(StockEditAdapter.StockViewHolder holder);
}
