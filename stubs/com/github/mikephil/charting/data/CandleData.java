// Stand-in for MPAndroidChart (com.github.mikephil.charting), which only JitPack serves:
// the candle sets of a chart.
package com.github.mikephil.charting.data;

public class CandleData extends ChartData<CandleDataSet> {
    public CandleData(CandleDataSet... dataSets) {
        super(dataSets);
    }
}
