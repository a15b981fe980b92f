// Stand-in for MPAndroidChart (com.github.mikephil.charting), which only JitPack serves:
// a chart with an x axis and two y axes. It draws its data plainly (lines, bars, candles), the
// axes' labels and grid lines, the highlighted value and the marker; a tap highlights the nearest
// entry. It does not zoom, pan or animate.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BarLineScatterCandleBubbleDataSet;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineScatterCandleRadarDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Collections;
import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean drawBorders;
    private int borderColor = Color.BLACK;

    /** Where the data is drawn, inside the view's padding and the labels. */
    protected final RectF content = new RectF();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float downX;
    private float downY;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    // This stand-in neither pans nor zooms: these settings are dropped.
    public void setDragEnabled(boolean enabled) { }

    public void setScaleEnabled(boolean enabled) { }

    public void setPinchZoom(boolean enabled) { }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    /** The data objects that hold the sets: the chart's data, or each part of combined data. */
    protected List<? extends ChartData<? extends IDataSet<? extends Entry>>> getDataParts() {
        return Collections.singletonList(mData);
    }

    protected abstract void drawData(Canvas canvas);

    private float dp(float value) {
        return value * density;
    }

    /** Works out the axes' ranges from the data and the rectangle the data is drawn in. */
    protected void calcMinMax() {
        xAxis.calculate(mData.getXMin(), mData.getXMax());
        axisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        axisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));

        paint.setTextSize(dp(xAxis.getTextSize()));
        float labelHeight = xAxis.isEnabled() ? paint.getTextSize() + dp(4) : 0;
        content.set(getPaddingLeft() + dp(4), getPaddingTop() + dp(4),
                getWidth() - getPaddingRight() - dp(4), getHeight() - getPaddingBottom() - dp(4));
        content.top += xLabelsAtBottom() ? 0 : labelHeight;
        content.bottom -= xLabelsAtBottom() ? labelHeight : 0;
        content.left += outsideLabelWidth(axisLeft);
        content.right -= outsideLabelWidth(axisRight);
    }

    /** The x labels go below the data when the axis is at the bottom, else above it. */
    private boolean xLabelsAtBottom() {
        return xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM || xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM_INSIDE;
    }

    private float outsideLabelWidth(YAxis axis) {
        if (!axis.isEnabled() || axis.getLabelPosition() != YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            return 0;
        }
        paint.setTextSize(dp(axis.getTextSize()));
        float width = 0;
        for (int i = 0; i < axis.getLabelCount(); i++) {
            width = Math.max(width, paint.measureText(label(axis, i)));
        }
        return width + dp(4);
    }

    /** The i-th of the axis's evenly spaced label values, from its minimum to its maximum. */
    private float labelValue(AxisBase axis, int i) {
        // Labels are always spread evenly from the axis minimum to its maximum. The library does
        // this only when the label count is forced; otherwise it rounds the step to a round
        // number.
        return axis.getAxisMinimum() + (axis.getAxisMaximum() - axis.getAxisMinimum()) * i / (axis.getLabelCount() - 1);
    }

    private String label(AxisBase axis, int i) {
        return axis.getValueFormatter().getAxisLabel(labelValue(axis, i), axis);
    }

    protected float pixelX(float x) {
        return content.left + (x - xAxis.getAxisMinimum()) / (xAxis.getAxisMaximum() - xAxis.getAxisMinimum()) * content.width();
    }

    protected float pixelY(float y, YAxis.AxisDependency dependency) {
        YAxis axis = getAxis(dependency);
        return content.bottom - (y - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * content.height();
    }

    private float valueX(float pixel) {
        return xAxis.getAxisMinimum() + (pixel - content.left) / content.width() * (xAxis.getAxisMaximum() - xAxis.getAxisMinimum());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            if (noDataText != null && !noDataText.isEmpty()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(247, 189, 51));
                paint.setTextSize(dp(12));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        if (isEmpty()) {
            return;
        }
        calcMinMax();
        drawGridOrLabels(canvas, false);
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setPathEffect(null);
            paint.setColor(borderColor);
            canvas.drawRect(content, paint);
        }
        int saved = canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        drawHighlights(canvas);
        canvas.restoreToCount(saved);
        drawGridOrLabels(canvas, true);
        drawMarker(canvas);
    }

    /** The grid lines (drawn under the data) or the labels (over it) of the enabled axes. */
    private void drawGridOrLabels(Canvas canvas, boolean labels) {
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setStrokeWidth(dp(0.5f));
        for (YAxis axis : new YAxis[] { axisLeft, axisRight }) {
            if (!axis.isEnabled()) {
                continue;
            }
            boolean left = axis == axisLeft;
            boolean inside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
            paint.setTextSize(dp(axis.getTextSize()));
            paint.setTextAlign(left == inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float edge = left ? content.left : content.right;
            float x = edge + (left == inside ? dp(2) : -dp(2));
            for (int i = 0; i < axis.getLabelCount(); i++) {
                float y = pixelY(labelValue(axis, i), axis.getAxisDependency());
                if (!labels && axis.isDrawGridLinesEnabled()) {
                    // Grid lines are always light grey here, and labels black; the library draws
                    // them in each axis's grid and text colours.
                    paint.setColor(Color.LTGRAY);
                    canvas.drawLine(content.left, y, content.right, y, paint);
                }
                if (labels) {
                    paint.setColor(Color.BLACK);
                    float baseline = inside ? y - dp(2) : y + paint.getTextSize() / 3;
                    canvas.drawText(label(axis, i), x, Math.max(content.top + paint.getTextSize(), baseline), paint);
                }
            }
        }
        if (!xAxis.isEnabled()) {
            return;
        }
        paint.setTextSize(dp(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = xLabelsAtBottom() ? content.bottom + paint.getTextSize() + dp(2) : content.top - dp(4);
        for (int i = 0; i < xAxis.getLabelCount(); i++) {
            float x = pixelX(labelValue(xAxis, i));
            if (!labels && xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            if (labels) {
                String text = label(xAxis, i);
                float half = paint.measureText(text) / 2;
                paint.setColor(Color.BLACK);
                canvas.drawText(text, Math.max(half, Math.min(getWidth() - half, x)), baseline, paint);
            }
        }
    }

    protected void drawLines(Canvas canvas, LineData data) {
        for (ILineDataSet set : data.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            YAxis.AxisDependency dependency = set.getAxisDependency();
            // Points are always joined by straight segments. The library also draws stepped and
            // cubic lines when the set's mode asks for them, and writes entry values when value
            // drawing is on.
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    line.moveTo(pixelX(e.getX()), pixelY(e.getY(), dependency));
                } else {
                    line.lineTo(pixelX(e.getX()), pixelY(e.getY(), dependency));
                }
            }
            paint.setPathEffect(null);
            if (set.isDrawFilledEnabled()) {
                float fillLine = set.getFillFormatter() != null
                        ? set.getFillFormatter().getFillLinePosition(set, this instanceof LineDataProvider ? (LineDataProvider) this : null)
                        : getAxis(dependency).getAxisMinimum();
                Path fill = new Path(line);
                fill.lineTo(pixelX(set.getEntryForIndex(count - 1).getX()), pixelY(fillLine, dependency));
                fill.lineTo(pixelX(set.getEntryForIndex(0).getX()), pixelY(fillLine, dependency));
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor((set.getFillColor() & 0x00ffffff) | (set.getFillAlpha() << 24));
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor());
            paint.setPathEffect(set.getDashPathEffect());
            canvas.drawPath(line, paint);
            paint.setPathEffect(null);
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < count; i++) {
                    Entry e = set.getEntryForIndex(i);
                    paint.setColor(set.getCircleColor(i));
                    canvas.drawCircle(pixelX(e.getX()), pixelY(e.getY(), dependency), dp(set.getCircleRadius()), paint);
                }
            }
        }
    }

    protected void drawBars(Canvas canvas, BarData data) {
        float half = data.getBarWidth() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                YAxis.AxisDependency dependency = set.getAxisDependency();
                paint.setColor(set.getColor(i));
                canvas.drawRect(pixelX(e.getX() - half), pixelY(Math.max(e.getY(), 0f), dependency),
                        pixelX(e.getX() + half), pixelY(Math.min(e.getY(), 0f), dependency), paint);
            }
        }
    }

    protected void drawCandles(Canvas canvas, CandleData data) {
        paint.setPathEffect(null);
        for (CandleDataSet set : data.getDataSets()) {
            YAxis.AxisDependency dependency = set.getAxisDependency();
            for (int i = 0; i < set.getEntryCount(); i++) {
                CandleEntry e = set.getEntryForIndex(i);
                boolean up = e.getClose() > e.getOpen();
                boolean down = e.getClose() < e.getOpen();
                int color = up ? set.getIncreasingColor() : down ? set.getDecreasingColor() : set.getNeutralColor();
                color = color == CandleDataSet.COLOR_SKIP ? set.getColor(i) : color;
                float x = pixelX(e.getX());
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(set.getShadowWidth()));
                paint.setColor(set.getShadowColor() == CandleDataSet.COLOR_SKIP ? color : set.getShadowColor());
                canvas.drawLine(x, pixelY(e.getHigh(), dependency), x, pixelY(e.getLow(), dependency), paint);
                paint.setStyle(up ? set.getIncreasingPaintStyle() : down ? set.getDecreasingPaintStyle() : Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(color);
                float top = pixelY(Math.max(e.getOpen(), e.getClose()), dependency);
                float bottom = pixelY(Math.min(e.getOpen(), e.getClose()), dependency);
                canvas.drawRect(pixelX(e.getX() - 0.5f + set.getBarSpace()), top,
                        pixelX(e.getX() + 0.5f - set.getBarSpace()), Math.max(bottom, top + 1), paint);
            }
        }
    }

    /** A cross through each highlighted entry, in its set's highlight colour. */
    private void drawHighlights(Canvas canvas) {
        // Every set, bars included, gets a full cross through the entry. The library instead
        // shades a highlighted bar, and lets line sets turn either highlight line off.
        if (!valuesToHighlight()) {
            return;
        }
        for (Highlight high : indicesToHighlight) {
            IDataSet<? extends Entry> set = mData.getDataSetByHighlight(high);
            Entry e = mData.getEntryForHighlight(high);
            if (set == null || e == null) {
                continue;
            }
            high.setDraw(pixelX(e.getX()), pixelY(e.getY(), set.getAxisDependency()));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set instanceof BarLineScatterCandleBubbleDataSet
                    ? ((BarLineScatterCandleBubbleDataSet<?>) set).getHighLightColor() : Color.BLACK);
            paint.setStrokeWidth(dp(set instanceof LineScatterCandleRadarDataSet
                    ? ((LineScatterCandleRadarDataSet<?>) set).getHighlightLineWidth() : 1f));
            DashPathEffect dash = set instanceof LineScatterCandleRadarDataSet
                    ? ((LineScatterCandleRadarDataSet<?>) set).getDashPathEffectHighlight() : null;
            paint.setPathEffect(dash);
            canvas.drawLine(high.getDrawX(), content.top, high.getDrawX(), content.bottom, paint);
            canvas.drawLine(content.left, high.getDrawY(), content.right, high.getDrawY(), paint);
            paint.setPathEffect(null);
        }
    }

    private void drawMarker(Canvas canvas) {
        if (marker == null || !valuesToHighlight()) {
            return;
        }
        for (Highlight high : indicesToHighlight) {
            Entry e = mData.getEntryForHighlight(high);
            if (e != null && content.contains(high.getDrawX(), high.getDrawY())) {
                marker.refreshContent(e, high);
                marker.draw(canvas, high.getDrawX(), high.getDrawY());
            }
        }
    }

    /**
     * The entry nearest the point: of each highlightable set the entry closest in x, then the one
     * nearest in x on screen, and of those the one nearest in y. Null when no set has entries.
     */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (isEmpty()) {
            return null;
        }
        calcMinMax();
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        List<? extends ChartData<? extends IDataSet<? extends Entry>>> parts = getDataParts();
        for (int part = 0; part < parts.size(); part++) {
            List<? extends IDataSet<? extends Entry>> sets = parts.get(part).getDataSets();
            for (int index = 0; index < sets.size(); index++) {
                IDataSet<? extends Entry> set = sets.get(index);
                if (!set.isHighlightEnabled() || set.getEntryCount() == 0) {
                    continue;
                }
                Entry e = set.getEntryForXValue(valueX(x), Float.NaN);
                float dx = Math.abs(pixelX(e.getX()) - x);
                float dy = Math.abs(pixelY(e.getY(), set.getAxisDependency()) - y);
                // Entries are ranked by their x gap on screen, then their y gap, with no distance
                // limit. The library ranks by straight-line distance and ignores entries beyond
                // its maximum highlight distance.
                if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                    best = new Highlight(e.getX(), e.getY(), index);
                    // The data index is set even for a chart with a single data object, where the
                    // library leaves it at -1.
                    best.setDataIndex(part);
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        return best;
    }

    /** A tap (down and up without moving) highlights the nearest entry and tells the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled() || mData == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                // Every tap sets the highlight again. The library clears it when the same entry is
                // tapped twice, and highlights on tap only when per-tap highlighting is enabled.
                highlightValue(getHighlightByTouchPoint(event.getX(), event.getY()), true);
                performClick();
            }
        }
        return true;
    }
}
