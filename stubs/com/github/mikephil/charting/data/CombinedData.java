// Stand-in for MPAndroidChart (com.github.mikephil.charting), which only JitPack serves:
// line, bar and candle data drawn in one chart.
// Its own data sets are those of all its parts; a highlight's data index tells the part.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public class CombinedData extends ChartData<IDataSet<? extends Entry>> {
    private LineData lineData;
    private BarData barData;
    private CandleData candleData;

    public CombinedData() {
        super();
    }

    public void setData(LineData data) {
        lineData = data;
        notifyDataChanged();
    }

    public void setData(BarData data) {
        barData = data;
        notifyDataChanged();
    }

    public void setData(CandleData data) {
        candleData = data;
        notifyDataChanged();
    }

    public LineData getLineData() {
        return lineData;
    }

    public BarData getBarData() {
        return barData;
    }

    public CandleData getCandleData() {
        return candleData;
    }

    /** The parts that are set, in the library's order: line, bar, candle. */
    public List<ChartData<? extends IDataSet<? extends Entry>>> getAllData() {
        List<ChartData<? extends IDataSet<? extends Entry>>> all = new ArrayList<>();
        if (lineData != null) all.add(lineData);
        if (barData != null) all.add(barData);
        if (candleData != null) all.add(candleData);
        return all;
    }

    public void notifyDataChanged() {
        dataSets = new ArrayList<>();
        for (ChartData<? extends IDataSet<? extends Entry>> data : getAllData()) {
            dataSets.addAll(data.getDataSets());
        }
    }

    @Override
    public IDataSet<? extends Entry> getDataSetByHighlight(Highlight highlight) {
        List<ChartData<? extends IDataSet<? extends Entry>>> all = getAllData();
        int part = Math.max(0, highlight.getDataIndex());
        return part >= all.size() ? null : all.get(part).getDataSetByIndex(highlight.getDataSetIndex());
    }
}
