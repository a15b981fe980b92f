/*
 * Follows the watchlist edit screen from the main screen through a reorder, a tick-and-delete and
 * a return. It then checks both the stored page and what the main screen lists. setUp seeds page
 * "1" with three records, and the main screen's refresh stores prices into them before the test
 * reads them. The order of steps matters: the delete targets position 1, which holds WBC only
 * after the drag. The edit screen's result is handed back by hand with receiveResult.
 */
package com.lorrilix.yourstock.watchlist.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.xStockMainActivity;

import drag.StockDragCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import quoteserver.QuoteServer;
import start.Screens;
import stock.StockPrefs;

@RunWith(RobolectricTestRunner.class)
public class xStockEditActivityTest {

    @Before
    public void setUp() throws Exception {
        QuoteServer.start();
        // Each record ends with "@@" and splits its fields on ";"; the four "-" fields hold no
        // prices yet.
        new StockPrefs(RuntimeEnvironment.getApplication()).setStockData("1",
                "/m/0108wbc;ASX;WBC;Westpac Banking Corporation;-;-;-;-@@/m/02xl7_4;ASX;NAB;National Australia Bank Ltd.;-;-;-;-@@"
                        + "/m/0108cba;ASX;CBA;Commonwealth Bank of Australia;-;-;-;-@@");
    }

    /**
     * Works only for positions the RecyclerView has laid out; for any other position
     * findViewHolderForAdapterPosition gives null and this throws.
     */
    private static String code(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.stock_edit_item_name)).getText().toString();
    }

    @Test
    public void dragTickAndDeleteChangeThePageTheMainScreenShows() throws Exception {
        xStockMainActivity main = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        Screens.settle(3000);
        // The lookbehind splits after each "@@" and keeps it, so each piece is a whole record. For
        // example, "a;-@@b;-@@" gives "a;-@@" and "b;-@@". Here the pieces come out in stored
        // order WBC, NAB, CBA, and pieces joined again form valid data.
        String[] stored = new StockPrefs(main).getStockData("1").split("(?<=@@)");
        // Drops the intents the main screen started while loading, so the next one read is the
        // edit screen's.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.ib_main_edit).performClick();
        Intent editIntent = shadowOf(main).getNextStartedActivity();
        xStockEditActivity edit = Robolectric.buildActivity(xStockEditActivity.class, editIntent).setup().get();
        RecyclerView rows = edit.findViewById(R.id.stock_edit_list);

        // Drag CBA's handle to the top: the helper calls onMove once for each row passed.
        RecyclerView.ViewHolder cba = rows.findViewHolderForAdapterPosition(2);
        // Drives the drag callback directly, with no touch events; a new callback on the same
        // adapter moves the rows the screen shows.
        StockDragCallback drag = new StockDragCallback((StockEditAdapter) rows.getAdapter());
        drag.onMove(rows, cba, rows.findViewHolderForAdapterPosition(1));
        // CBA goes from position 2 to 1, then from 1 to 0, leaving CBA, WBC, NAB.
        drag.onMove(rows, cba, rows.findViewHolderForAdapterPosition(0));
        // Lets the adapter's moves be laid out, so the view holders read next match the new
        // positions.
        Screens.settle(100);
        assertEquals(List.of("CBA", "WBC", "NAB"), List.of(code(rows, 0), code(rows, 1), code(rows, 2)));

        // Tick WBC, now second, and delete it.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.stock_edit_item_check).performClick();
        edit.findViewById(R.id.stock_edit_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete: 1 stock selected", ((TextView) confirm.findViewById(R.id.dialog_delete_message)).getText().toString());
        confirm.findViewById(R.id.dialog_delete_yes).performClick();
        // The counter shows the stocks left on the page against the limit of 50.
        assertEquals("2/50", ((TextView) edit.findViewById(R.id.stock_edit_count)).getText().toString());
        // The rows keep the prices the main screen stored.
        assertEquals(stored[2] + stored[1], new StockPrefs(main).getStockData("1"));

        edit.onBackPressed();
        // Robolectric records the edit screen's result but does not deliver it, so the test passes
        // the result code to the main screen itself.
        shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        Screens.settle(3000);
        ListView list = main.findViewById(R.id.android_lv);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The main list's items are maps keyed by row field names; each row is read as its
            // code and price.
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            shown.add(row.get("tvStockNumber") + " " + row.get("tvStrikePrice"));
        }
        assertEquals(List.of("CBA 148.67", "NAB 37.82"), shown);
    }
}
