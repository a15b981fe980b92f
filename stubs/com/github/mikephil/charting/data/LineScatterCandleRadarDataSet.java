// Stand-in for MPAndroidChart (com.github.mikephil.charting), which only JitPack serves:
// the highlight lines of line and candle sets.
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;

import java.util.List;

public abstract class LineScatterCandleRadarDataSet<T extends Entry> extends BarLineScatterCandleBubbleDataSet<T> {
    private final float highlightLineWidth = 0.5f;
    private DashPathEffect highlightDashPathEffect;

    public LineScatterCandleRadarDataSet(List<T> entries, String label) {
        super(entries, label);
    }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        highlightDashPathEffect = new DashPathEffect(new float[] { lineLength, spaceLength }, phase);
    }

    public DashPathEffect getDashPathEffectHighlight() {
        return highlightDashPathEffect;
    }

    public float getHighlightLineWidth() {
        return highlightLineWidth;
    }
}
