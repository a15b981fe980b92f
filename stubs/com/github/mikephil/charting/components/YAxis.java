// Stand-in for MPAndroidChart (com.github.mikephil.charting), which only JitPack serves:
// a y axis (left or right), where its labels go, and the space it keeps above and below the data.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private final AxisDependency axisDependency;
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private float spaceTop = 10f;
    private float spaceBottom = 10f;

    public YAxis(AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }

    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public YAxisLabelPosition getLabelPosition() {
        return position;
    }

    /** Like the base, plus spaceTop and spaceBottom percent of the range on the sides not set by hand. */
    @Override
    public void calculate(float dataMin, float dataMax) {
        super.calculate(dataMin, dataMax);
        float range = axisMaximum - axisMinimum;
        if (!customAxisMin) {
            axisMinimum -= range / 100f * spaceBottom;
        }
        if (!customAxisMax) {
            axisMaximum += range / 100f * spaceTop;
        }
    }
}
