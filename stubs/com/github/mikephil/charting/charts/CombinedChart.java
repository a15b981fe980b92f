// Stand-in for MPAndroidChart (com.github.mikephil.charting), which only JitPack serves:
// bars, then lines, then candles in one chart (the library's default order).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/**
 * Draws bars, lines, then candles in a fixed order; the library's CombinedChart can also draw
 * bubble and scatter data and has setDrawOrder.
 */
public class CombinedChart extends BarLineChartBase<CombinedData> implements LineDataProvider {
    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LineData getLineData() {
        return mData == null ? null : mData.getLineData();
    }

    @Override
    protected List<? extends ChartData<? extends IDataSet<? extends Entry>>> getDataParts() {
        return mData.getAllData();
    }

    @Override
    protected void drawData(Canvas canvas) {
        if (mData.getBarData() != null) drawBars(canvas, mData.getBarData());
        if (mData.getLineData() != null) drawLines(canvas, mData.getLineData());
        if (mData.getCandleData() != null) drawCandles(canvas, mData.getCandleData());
    }
}
