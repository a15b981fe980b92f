// Stand-in for MPAndroidChart (com.github.mikephil.charting), which only JitPack serves:
// one bar, x and height y.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
