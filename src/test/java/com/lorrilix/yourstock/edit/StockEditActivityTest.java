/*
 * Seeds page "1" with WBC, NAB and CBA, then opens the edit screen from the launcher's edit
 * button. It reorders the rows with a drag callback, ticks and deletes WBC, and returns to the
 * launcher. There the list must show the new order without the deleted stock. The detail helper
 * reads a row's text through its view holder, so only rows that have been bound can be read.
 */
package com.lorrilix.yourstock.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.StockMainActivity;

import drag.DragCallback;

import finance.symbol.AppPrefs;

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

@RunWith(RobolectricTestRunner.class)
public class StockEditActivityTest {

    @Before
    public void setUp() throws Exception {
        QuoteServer.start();
        // Records are separated by "@@" and fields by ";", so the saved order is WBC, NAB, CBA at
        // adapter positions 0, 1 and 2.
        new AppPrefs(RuntimeEnvironment.getApplication()).saveStockData("1",
                "ASX;WBC.AX;Westpac Banking Corporation;-;-@@ASX;NAB.AX;National Australia Bank Ltd.;-;-@@"
                        + "ASX;CBA.AX;Commonwealth Bank of Australia;-;-@@");
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position with no bound holder, so callers
     * must only ask for rows on screen.
     */
    private static String detail(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.detailtext)).getText().toString();
    }

    @Test
    public void dragTickAndDeleteChangeThePageTheLauncherShows() throws Exception {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        main.findViewById(R.id.b_edit).performClick();
        Intent editIntent = shadowOf(main).getNextStartedActivity();
        StockEditActivity edit = Robolectric.buildActivity(StockEditActivity.class, editIntent).setup().get();
        RecyclerView rows = edit.findViewById(R.id.editlist);

        // Drag CBA's handle to the top: the helper calls onMove once for each row passed.
        RecyclerView.ViewHolder cba = rows.findViewHolderForAdapterPosition(2);
        // The callback is built directly on the screen's adapter with 0 as its second argument,
        // and its onMove is called by hand rather than through a touch gesture.
        DragCallback drag = new DragCallback((StockEditAdapter) rows.getAdapter(), 0);
        // CBA's holder moves from position 2 to 1, then from 1 to 0; the same holder is passed
        // both times as it travels up.
        drag.onMove(rows, cba, rows.findViewHolderForAdapterPosition(1));
        drag.onMove(rows, cba, rows.findViewHolderForAdapterPosition(0));
        // A short settle lets the RecyclerView rebind the moved rows before their texts are read.
        Screens.settle(100);
        assertEquals(List.of("ASX: CBA", "ASX: WBC", "ASX: NAB"), List.of(detail(rows, 0), detail(rows, 1), detail(rows, 2)));

        // Tick WBC, now second, and delete it.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.stockcheckbox).performClick();
        // Tapping R.id.deleter with one box ticked opens a confirm dialog whose text counts the
        // ticked stocks.
        edit.findViewById(R.id.deleter).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete: 1 stock", ((TextView) confirm.findViewById(R.id.deletedialogtext)).getText().toString());
        confirm.findViewById(R.id.deletebutton).performClick();
        // After the delete the count text reads "2/38", showing two stocks left.
        assertEquals("2/38", ((TextView) edit.findViewById(R.id.itemcount)).getText().toString());

        edit.onBackPressed();
        // Only the result code is passed back, with no data, and the main screen reloads its list
        // from that alone.
        shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        Screens.settle(1000);
        ListView list = main.findViewById(R.id.lv);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item of the main list is a Map; its "tvStockNumber" entry holds the symbol
            // without the ".AX" suffix.
            shown.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("tvStockNumber"));
        }
        assertEquals(List.of("CBA", "NAB"), shown);
    }
}
