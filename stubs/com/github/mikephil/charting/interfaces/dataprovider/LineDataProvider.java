// Stand-in for MPAndroidChart (com.github.mikephil.charting), which only JitPack serves:
// a chart that holds line data, handed to a fill formatter.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

public interface LineDataProvider {
    LineData getLineData();
}
