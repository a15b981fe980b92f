/*
 * Lets the user reorder, delete and add stocks on one watchlist page, whose entries are stored as
 * one delimited string in StockPrefs. onCreate reads the page extra, parses the stored string into
 * five parallel lists shared with StockEditAdapter, and attaches an ItemTouchHelper for dragging.
 * Deletions and drag order stay in the lists until saveStocks rebuilds the string, which happens
 * after a confirmed delete and on every pause. Adding goes through the search screen, and when it
 * returns resultStockAdded the lists are reloaded from storage.
 */
package com.lorrilix.yourstock.watchlist.edit;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.goo.R;

import java.util.ArrayList;

import ads.AdManager;
import drag.StockDragCallback;
import finance.symbol.ToolbarHelper;
import stock.StockConstants;
import stock.StockPrefs;

public class xStockEditActivity extends AppCompatActivity implements View.OnClickListener {

    private ArrayList stockNames;
    private ArrayList stockTypes;
    private ArrayList checkedFlags;
    private ArrayList stockExchanges;
    private ArrayList stockCodes;

    private Button addButton;
    private Button deleteButton;
    private StockEditAdapter adapter;
    private ItemTouchHelper itemTouchHelper;

    private String page;
    private int theme;
    /**
     * Holds the stored rows by slot: column 0 is code, 1 name, 2 price, 3 change, 4 percent and 5
     * time. saveStocks looks rows up here by code to carry the quote fields across reorders and
     * deletes.
     */
    private String[][] stockTable = new String[StockConstants.pageSize][6];
	private StockPrefs store;
	private AdManager adManager;
	/**
	 * When false, no AdManager is created and every lifecycle hook skips it.
	 */
	private boolean adsEnabled = StockConstants.adsEnabled;

    /**
     * Registered in a field initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> searchLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onSearchResult);

    /**
     * Passes the current page so the search screen knows which watchlist to add to.
     */
    private void openSearch() {

        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("page", page);
        intent.putExtras(extras);
        intent.setClass(this, xStockSearchActivity.class);
        searchLauncher.launch(intent);
    }

    /**
     * Removes every checked entry from all five lists. After each removal the index steps back and
     * size is read again, because later items shift down. For example, flags [1, 1, 0] lose index
     * 0 to give [1, 0]; index 0 is checked again and removed to give [0]; then the loop stops. The
     * save at the end writes the shorter list to storage.
     */
    private void deleteChecked() {

        int size = checkedFlags.size();

        for (int i = 0; i < size; i++) {
            Integer value = (Integer) checkedFlags.get(i);

            if (value.intValue() == 1) {
                stockCodes.remove(i);
                stockNames.remove(i);
                stockTypes.remove(i);
                checkedFlags.remove(i);
                stockExchanges.remove(i);
                i--;
                size = checkedFlags.size();
            }
        }

        if (adapter != null) {
            // A full refresh, since removals can fall anywhere in the list.
            adapter.notifyDataSetChanged();
        }

        saveStocks();
    }

    private int countChecked() {

        int count = 0;
        Integer value = null;
        int size = checkedFlags.size();

        for (int i = 0; i < size; i++) {
            value = (Integer) checkedFlags.get(i);

            if (value.intValue() == 1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Finds the stockTable slot holding this code, skipping empty slots; callers test for the
     * exact value 1000, which is returned when no slot matches. Slots never filled stay null, and
     * code.equals(null) is false, so those are skipped too.
     */
    private int findRowIndex(String code) {

        for (int i = 0; i < StockConstants.pageSize; i++) {
            if (code.equals(stockTable[i][0]) &&
                    !stockTable[i][0].equals("")) {
                return i;
            }
        }

        return 1000;
    }

    /**
     * Only resultStockAdded, which the search screen sets after adding a stock, triggers a reload.
     * Backing out of search sets RESULT_OK and leaves the list unchanged.
     */
    private void onSearchResult(ActivityResult result) {

        if (result.getResultCode() ==
                StockConstants.resultStockAdded) {

            reloadStocks();
            refreshCount();
        }
    }

    /**
     * Runs when a handle is pressed. The null check is needed because itemTouchHelper is set only
     * at the end of setupList.
     */
    private void onItemTouched(StockEditAdapter.StockViewHolder holder) {

        if (itemTouchHelper != null) {
            itemTouchHelper.startDrag(holder);
        }
    }

    /**
     * Clears the lists in place instead of replacing them, because the adapter holds these same
     * list objects and new lists would leave it showing stale rows.
     */
    private void reloadStocks() {

        int total = store.countStockEntries(page);

        stockNames.clear();
        stockTypes.clear();
        checkedFlags.clear();
        stockExchanges.clear();
        stockCodes.clear();

        // Blanks every slot so codes from the previous load can't be matched by findRowIndex.
        for (int i = 0; i < StockConstants.pageSize; i++) {
            stockTable[i][0] = "";
            stockTable[i][1] = "";
            stockTable[i][2] = "";
            stockTable[i][3] = "";
            stockTable[i][4] = "";
            stockTable[i][5] = "";
        }

        // Stored format is entries separated by "@@" and fields separated by ";", with code,
        // exchange, name, type, price, change, percent and time. At most pageSize entries are read.
        // String.split drops trailing empty strings, so every entry needs eight non-empty-ended
        // fields or the indexing throws.
        if (total > 0) {
            String raw = store.getStockData(page);
            String[] parts = raw.split("@@");

            int index = 0;

            for (String part : parts) {
                if (index >= StockConstants.pageSize) {
                    break;
                }

                String[] fields = part.split(";");

                String code = fields[0];
                String exchange = fields[1];
                String name = fields[2];
                String type = fields[3];

                String price = fields[4];
                String change = fields[5];
                String percent = fields[6];
                String time = fields[7];

                stockCodes.add(code);
                stockNames.add(name);
                stockTypes.add(type);
                // Every reloaded row starts unchecked.
                checkedFlags.add(0);
                stockExchanges.add(exchange);

                stockTable[index][0] = code;
                stockTable[index][1] = name;
                stockTable[index][2] = price;
                stockTable[index][3] = change;
                stockTable[index][4] = percent;
                stockTable[index][5] = time;

                index++;
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the stored string from the lists in their current order, so drag order and
     * deletions persist. Each entry is code;exchange;name;type followed by price, change, percent
     * and time. Those four come from the stockTable row with the same code, or are '-' each when
     * no row matches. Every entry, the last included, ends with '@@', and an empty list stores an
     * empty string.
     */
    private void saveStocks() {

        int size = stockCodes.size();
        String result = "";

        for (int i = 0; i < size; i++) {
            String code = (String) stockCodes.get(i);
            // Code, name and type are trimmed; exchange is written as read.
            code = code.trim();

            String name = (String) stockNames.get(i);
            name = name.trim();

            String type = (String) stockTypes.get(i);
            type = type.trim();

            String exchange = (String) stockExchanges.get(i);
            String price = "-";
            String change = "-";
            String percent = "-";
            String time = "-";

            int row = findRowIndex(code);

            if (row != 1000) {
                price = stockTable[row][2];
                change = stockTable[row][3];
                percent = stockTable[row][4];
                time = stockTable[row][5];
            }

            result =
                    result + code +
                            ";" +
                            exchange +
                            ";" +
                            name +
                            ";" +
                            type +
                            ";" +
                            price +
                            ";" +
                            change +
                            ";" +
                            percent +
                            ";" +
                            time +
                            "@@";
        }

        store.setStockData(page, result);
    }

    /**
     * Parses the same stored format as reloadStocks and fills stockTable the same way. It also
     * creates the adapter and attaches drag support.
     */
    private void setupList() {

        // Assumes the five lists are empty, as they are right after onCreate creates them. Unlike
        // reloadStocks, it neither clears them nor blanks stockTable.
        int count = store.countStockEntries(page);

        if (count > 0) {
            String raw = store.getStockData(page);

            String[] parts = raw.split("@@");
            int index = 0;

            for (String part : parts) {
                if (index >= StockConstants.pageSize) {
                    break;
                }

                String[] fields = part.split(";");

                String code = fields[0];
                String exchange = fields[1];
                String name = fields[2];
                String type = fields[3];

                stockCodes.add(code);
                stockNames.add(name);
                stockTypes.add(type);
                checkedFlags.add(0);
                stockExchanges.add(exchange);

                stockTable[index][0] = code;
                stockTable[index][1] = name;
                stockTable[index][2] = fields[4];
                stockTable[index][3] = fields[5];
                stockTable[index][4] = fields[6];
                stockTable[index][5] = fields[7];

                index++;
            }
        }

        // The adapter gets the activity's own lists, so its moves and checkbox changes write
        // straight into them.
        adapter =
                new StockEditAdapter(
                        stockNames,
                        stockTypes,
                        checkedFlags,
                        stockExchanges,
                        stockCodes,
                        this::onItemTouched);

        RecyclerView recyclerView =
                findViewById(R.id.stock_edit_list);

        recyclerView.setAdapter(adapter);

        // The touch helper built on this callback is kept so onItemTouched can start drags.
        StockDragCallback callback =
                new StockDragCallback(adapter);

        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Shows the stored entry count over the page limit. It reads storage, not the lists, so it
     * matches the screen only after saveStocks has run. The null check makes it do nothing once
     * onDestroy has cleared store.
     */
    private void refreshCount() {

        if (store != null) {
            int count = store.countStockEntries(page);
            TextView textView = findViewById(R.id.stock_edit_count);
            textView.setText(count + "/" + StockConstants.pageSize);
        }
    }

    /**
     * Asks for confirmation before deleting the checked rows. The dialog can't be cancelled, so
     * only its two buttons close it. A count above one picks dialog_selected and any other count
     * picks dialog_selected_one; onClick opens this dialog only when hasChecked is true.
     */
    public void showDeleteDialog() {

        final int count = countChecked();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_dialog_delete_stock);

        TextView countView =
                dialog.findViewById(R.id.dialog_delete_message);

        String suffix;

        if (count > 1) {
            suffix = getString(R.string.dialog_selected);
        } else {
            suffix = getString(R.string.dialog_selected_one);
        }

        countView.setText(
                getString(R.string.dialog_delete_message) +
                        ": " +
                        count +
                        " " +
                        suffix);

        Button yesButton =
                dialog.findViewById(R.id.dialog_delete_yes);

        yesButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes first, because deleteChecked saves to storage and refreshCount
                        // reads the count from storage.
                        deleteChecked();
                        dialog.dismiss();
                        refreshCount();
                    }
                });

        Button noButton =
                dialog.findViewById(R.id.dialog_delete_no);

        noButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    /**
     * Stops at the first checked flag; an empty list returns false.
     */
    public boolean hasChecked() {

        int size = checkedFlags.size();
        Integer value = null;

        for (int i = 0; i < size; i++) {
            value = (Integer) checkedFlags.get(i);

            if (value.intValue() == 1) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {

        // Reports RESULT_OK to whatever launched this screen.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.stock_edit_add) {

            int size = stockNames.size();

            // Adding is refused once the list holds pageSize stocks, and a toast reports the
            // limit.
            if (size >= StockConstants.pageSize) {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.toast_limit) +
                                " " +
                                StockConstants.pageSize,
                        0).show();
            }
            else {
                openSearch();
            }
        }
        else if (v.getId() == R.id.stock_edit_delete) {

            // Deleting needs at least one checked row.
            if (!hasChecked()) {
                Toast.makeText(
                        getApplicationContext(),
                        "Please check the deleted stock items",
                        0).show();
            } else {
                showDeleteDialog();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		store = new StockPrefs(this);
		theme = store.getDefaultMode();

        setContentView(R.layout.layout_edit_page);
        ToolbarHelper.setupToolbar(this, R.id.autotoolbar);


        Bundle extras = getIntent().getExtras();
        // The launching intent must carry a page extra. It names the watchlist being edited and is
        // passed on to the search screen.
        page = extras.getString("page");

        TextView pageTitle =
                findViewById(R.id.list_edit_page_title);

        pageTitle.setText(
                getString(R.string.page_title) +
                        "(" +
                        page +
                        ")");

        // The lists must exist before setupList fills them and hands them to the adapter.
        stockNames = new ArrayList();
        stockTypes = new ArrayList();
        checkedFlags = new ArrayList();
        stockExchanges = new ArrayList();
        stockCodes = new ArrayList();

        addButton =
                findViewById(R.id.stock_edit_add);

        addButton.setOnClickListener(this);

        deleteButton =
                findViewById(R.id.stock_edit_delete);

        deleteButton.setOnClickListener(this);

        // setupList needs store and page, both set above.
        setupList();
        refreshCount();
        if (adsEnabled) {
            adManager = new AdManager(this);
            adManager.load();
        }
    }

    @Override
    public void onDestroy() {
        if (adsEnabled && adManager != null) {
            adManager.destroy();
        }

        super.onDestroy();

        // The lists are cleared after super.onDestroy, and store is nulled so a late refreshCount
        // does nothing.
        stockNames.clear();
        stockTypes.clear();
        checkedFlags.clear();
        stockExchanges.clear();
        stockCodes.clear();

        store = null;
    }

    @Override
public void onPause() {
		if (adsEnabled && adManager != null) {
			adManager.pause();
        }
        super.onPause();

        // Saving on every pause keeps a new order in storage even when the user leaves without
        // deleting or pressing back.
        saveStocks();
    }

    @Override
public void onResume() {
        super.onResume();
		if (adsEnabled && adManager != null) {
			adManager.resume();
        }
    }
}
