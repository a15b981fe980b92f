package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import finance.symbol.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StockMainActivityTest {

    @Test
    public void launcherListsTheStoredFirstPage() {
        new AppPrefs(RuntimeEnvironment.getApplication())
                .saveStockData("1", "ASX;WBC.AX;Westpac Banking Corporation;-;-@@INDEXASX;^AXJO;S&P/ASX 200;-;-@@");
        StockMainActivity activity = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            shown.add(row.get("tvStockNumber") + " " + row.get("tvStockName"));
        }
        assertEquals(List.of("WBC Westpac Banking Corporation", "AXJO S&P/ASX 200"), shown);
    }
}
