/*
 * Edits one page's stored stock list: shows it as a checkable, drag-reorderable list, deletes
 * checked rows, opens search to add rows and writes the list back to storage. Four parallel lists
 * (symbols, names, checked, types) hold the rows in display order. They are shared by reference
 * with the adapter, which reorders them when a row is dragged. table keeps symbol, price and
 * change from the last load, so saving can carry stored prices over for symbols still present.
 * Stored data is a string of "@@"-terminated records of "type;symbol;name;price;change". It is
 * saved after each delete and on every pause.
 */
package com.lorrilix.yourstock.edit;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.StockSearchActivity;

import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.ToolbarHelper;

import ads.AdManager;

import drag.DragCallback;

import java.util.ArrayList;

public class StockEditActivity extends AppCompatActivity implements View.OnClickListener {

    private AdManager adHelper;

    private String page;
    private int theme;
    private boolean adsEnabled = QuoteConstants.adsEnabled;
    private AppPrefs database;

    private ArrayList symbols;
    private ArrayList names;
    private ArrayList checked;
    private ArrayList types;

    // Use in database
    private String[][] table = new String[QuoteConstants.maxStocks][3];

    private Button addButton;
    private Button deleteButton;
    private StockEditAdapter adapter;
    private ItemTouchHelper mItemTouchHelper;

    // Use this instead of startActivityForResult
    ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                onSearchResult(result);
            }
    );

    private void launchSearch() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The current page is passed so that search adds the stock to the same page.
        bundle.putString("page", page);
        intent.putExtras(bundle);
        intent.setClass(StockEditActivity.this, StockSearchActivity.class);
        searchLauncher.launch(intent);
    }

    /**
     * Removes every checked row from all four lists at the same index. After a removal, i--
     * re-examines the index that now holds the next row, and count is refreshed. Example: checked
     * [1,1,0]: i=0 removes, i=0 removes again, then i=0 holds 0 and the loop ends at count 1.
     */
    private void deleteChecked() {
        int count = checked.size();
        for (int i = 0; i < count; i++) {
            if ( ((Integer) checked.get(i)).intValue() == 1 ) {
                symbols.remove(i);
                names.remove(i);
                checked.remove(i);
                types.remove(i);
                i--;
                count = checked.size();
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Saved before the dialog refreshes the count label, which reads the stored count.
        saveToDatabase();
    }

    private int countChecked() {
        int count = checked.size();
        int sum = 0;
        for (int i = 0; i < count; i++) {
            if ( ((Integer) checked.get(i)).intValue() == 1 ) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Returns 1000 when nothing matches, so QuoteConstants.maxStocks must stay below 1000.
     * Empty slots are skipped so a blank key never matches a cleared entry. symbolKey must not be
     * null.
     */
    private int indexOfSymbol(String symbolKey) {
        // 1000 for invalid result
        int foundIndex = 1000;
        for (int i = 0; i < QuoteConstants.maxStocks; i++) {
            if (symbolKey.equals(table[i][0]) && !table[i][0].equals("")) {
                foundIndex = i;
                break;
            }
        }
        return foundIndex;
    }

    /**
     * Only the resultStockAdded result reloads the list from storage. Any other result leaves the
     * current lists unchanged.
     */
    private void onSearchResult(ActivityResult result) {
        if (result.getResultCode() == QuoteConstants.resultStockAdded) {
            loadFromDatabase();
            updateCountLabel();
        }
    }

    private void startDrag(StockEditAdapter.ViewHolder viewHolder) {
        if (mItemTouchHelper != null) {
            mItemTouchHelper.startDrag(viewHolder);
        }
    }

    /**
     * Clears the lists and table first so repeated calls don't duplicate rows. Records are split
     * on "@@" and fields on ";" as type;symbol;name;price;change; a record with fewer than five
     * fields throws. At most maxStocks records are read.
     */
    private void loadFromDatabase() {
        // Count is read before clearing; with zero stored stocks the lists and table end up empty.
        int count = database.countStocks(page);
        symbols.clear();
        names.clear();
        checked.clear();
        types.clear();

        for (int i = 0; i < QuoteConstants.maxStocks; i++) {
            table[i][0] = "";
            table[i][1] = "";
            table[i][2] = "";
        }

        if (count > 0) {
            String valueString;
            valueString = database.getStockData(page);
            // The trailing "@@" written by saveToDatabase gives no empty last item, because
            // String.split drops trailing empty strings.
            String[] items = valueString.split("@@");
            int foundIndex = 0;
            // All items read-in from database are not checked, so set them false
            for (String item : items) {
                if (foundIndex >= QuoteConstants.maxStocks) {
                    break;
                }
                String[] values = item.split(";");
                String type = values[0];
                String symbol = values[1];
                String name = values[2];
                String price = values[3];
                String change = values[4];
                symbols.add(symbol);
                names.add(name);
                checked.add(0);
                types.add(type);
                // table row i matches list position i only until the user drags or deletes.
                table[foundIndex][0] = symbol;
                table[foundIndex][1] = price;
                table[foundIndex][2] = change;
                foundIndex++;
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the whole stored string from the current list order, so drags and deletions
     * persist. Price and change come from table by symbol, or "-" when the symbol isn't found.
     * Example: one row gives "type;SYM;Name;price;change@@"; an empty list saves "".
     */
    private void saveToDatabase() {
        String symbolKey = "";
        int size = symbols.size();
        String price;
        String change;
        String jsonValue = "";

        for (int i = 0; i < size; i++) {
            // Symbol and name are trimmed before lookup and storage; type is stored as is.
            symbolKey = ((String) symbols.get(i)).trim();
            String name = ( (String) names.get(i)).trim();
            String type = (String) types.get(i);

            // Search saved data
            int matchIndex = indexOfSymbol(symbolKey);
            if (matchIndex != 1000) {
                // Found
                price = table[matchIndex][1];
                change = table[matchIndex][2];
            } else {
                price = "-";
                change = "-";
            }

            jsonValue += type + ";" + symbolKey + ";" + name + ";" + price + ";" + change + "@@";
        }
        database.saveStockData(page, jsonValue);
    }

    private void setupRecycler() {
        // Reads only type, symbol and name into the shared lists. onCreate then calls
        // loadFromDatabase, which clears and refills them along with table.
        int count = database.countStocks(page);
        if (count > 0) {
            String valueString;
            valueString = database.getStockData(page);
            String[] items = valueString.split("@@");
            int foundIndex = 0;
            for (String item : items) {
                if (foundIndex >= QuoteConstants.maxStocks) {
                    break;
                }
                String[] values = item.split(";");
                String type = values[0];
                String symbol = values[1];
                String name = values[2];
                symbols.add(symbol);
                names.add(name);
                checked.add(0);
                types.add(type);
                foundIndex++;
            }
        }

        // The adapter receives the same list objects, so the adapter's moves and check changes and
        // this activity's deletes act on one set of data. Touching a drag handle reaches startDrag
        // through the lambda.
        adapter = new StockEditAdapter(symbols, names, checked, types, theme, holder -> startDrag(holder));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.editlist);
        recyclerView.setAdapter(adapter);
        // Setting the dragging strategy
        DragCallback callback = new DragCallback(adapter, theme);
        // Binding item dragging to recycleview
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void updateCountLabel() {
        if (database != null) {
            // The count comes from storage, not symbols.size(), so it reflects the last save.
            int count = database.countStocks(page);
            TextView currentCountLabel = findViewById(R.id.itemcount);
            // Shows the stored count against the limit, e.g. "3/" followed by maxStocks.
            String countString = String.valueOf(count) + "/" + String.valueOf(QuoteConstants.maxStocks);
            currentCountLabel.setText(countString);
        }
    }

    public void showDeleteDialog() {
        int count = countChecked();
        Dialog deleteDialog = new Dialog(this);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the two buttons close the dialog.
        deleteDialog.setCancelable(false);
        if (theme == QuoteConstants.themeLight) {
            deleteDialog.setContentView(R.layout.deletedialog);
        } else {
            deleteDialog.setContentView(R.layout.deletenight);
        }
        TextView dialogLabel = deleteDialog.findViewById(R.id.deletedialogtext);
        // One checked item uses the singular word; two or more use the plural.
        String count_unit = (count > 1) ? getString(R.string.stocks) : getString(R.string.stock);
        String label = getString(R.string.delete) + ": " + count + " " + count_unit;
        dialogLabel.setText(label);
        Button deleteButton = deleteDialog.findViewById(R.id.deletebutton);
        Button cancelButton = deleteDialog.findViewById(R.id.cancelbutton);
        deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteChecked();
                        deleteDialog.dismiss();
                        // Runs after deleteChecked has saved, so the label shows the new stored
                        // count.
                        updateCountLabel();
                    }
                }
        );
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                }
        );
        deleteDialog.show();
    }

    public boolean hasChecked() {
        boolean foundChecked = false;
        int count = checked.size();
        for (int i = 0; i < count; i++) {
            if ( ((Integer) checked.get(i)).intValue() == 1 ) {
                foundChecked = true;
                break;
            }
        }
        return foundChecked;
    }

    @Override
    public void onBackPressed(){
        // Back always returns resultListEdited to the caller.
        setResult(QuoteConstants.resultListEdited);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v){
        if (v.getId() == R.id.adder) {
            // The limit is checked before opening search, since loading and saving keep at most
            // maxStocks rows.
            if (symbols.size() >= QuoteConstants.maxStocks) {
                // Error condition
                android.widget.Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.toomanyitems) + " " + String.valueOf(QuoteConstants.maxStocks),
                        android.widget.Toast.LENGTH_SHORT
                ).show();
            } else {
                launchSearch();
            }
        } else if (v.getId() == R.id.deleter) {
            // Delete with nothing checked shows a toast instead of the dialog.
            if (!hasChecked()) {
                android.widget.Toast.makeText(
                        getApplicationContext(),
                        "Please check the deleted stock items",
                        android.widget.Toast.LENGTH_SHORT
                ).show();
            } else {
                showDeleteDialog();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new AppPrefs(this);
        theme = database.getThemeMode();
        if (theme == QuoteConstants.themeLight) {
            setContentView(R.layout.editstock);
        } else {
            setContentView(R.layout.editstocknight);
        }

        ToolbarHelper.setupToolbar(this, R.id.editsymbolstoolbar);

        // Get current editing page
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // The launching intent must carry a "page" extra; without any extras getExtras returns
        // null and this line throws.
        page = extras.getString("page");
        TextView titleLabel = (TextView) findViewById(R.id.lbl);
        String titleString = getString(R.string.edititems) + "(" + page + ")";
        titleLabel.setText(titleString);

        // Initialize arrays
        symbols = new ArrayList();
        names = new ArrayList();
        checked = new ArrayList();
        types = new ArrayList();

        addButton = (Button) findViewById(R.id.adder);
        addButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.deleter);
        deleteButton.setOnClickListener(this);

        // setupRecycler runs first so the adapter exists when loadFromDatabase calls
        // notifyDataSetChanged.
        setupRecycler();
        loadFromDatabase();
        updateCountLabel();

        if (adsEnabled) {
            adHelper = new AdManager(this);
            adHelper.load();
        }
    }

    @Override
    public void onDestroy() {
        if (adsEnabled) {
            adHelper.destroy();
        }
        super.onDestroy();
        // The lists are cleared after super.onDestroy; onPause has already saved them.
        symbols.clear();
        names.clear();
        checked.clear();
        types.clear();
    }

    @Override
    public void onPause() {
        if (adsEnabled) {
            adHelper.pause();
        }
        super.onPause();
        // Saves on every pause, including when search opens or back is pressed, so edits and drag
        // order survive.
        saveToDatabase();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adsEnabled) {
            adHelper.resume();
        }
    }
}
