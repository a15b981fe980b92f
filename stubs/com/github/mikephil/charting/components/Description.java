// Stand-in for MPAndroidChart (com.github.mikephil.charting), which only JitPack serves:
// the chart's description text (not drawn by this stand-in).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
