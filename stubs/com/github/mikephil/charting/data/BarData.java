// Stand-in for MPAndroidChart (com.github.mikephil.charting), which only JitPack serves:
// the bar sets of a chart and the bars' width in x units.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
    private final float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }

    public float getBarWidth() {
        return barWidth;
    }
}
