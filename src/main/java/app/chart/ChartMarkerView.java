/*
 * Shows a label above the touched chart point. The label gives the value and its time, formatted
 * by the current ChartSettings range type and exchange time zone, or a rounded high for candle
 * entries. getOffset places the view centred above the point.
 */
package app.chart;

import com.github.mikephil.charting.data.CandleEntry;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ChartMarkerView extends MarkerView {

    private final TextView labelView;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        labelView = findViewById(R.id.marker_label_view);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // CandleEntry entries get their high as a whole number. Any other entry shows getY() plus the time
        // from getX(), read as epoch seconds.
        if (e instanceof CandleEntry) {

            CandleEntry ce = (CandleEntry) e;

            // Zero decimal places, with thousands separators.
            labelView.setText(Utils.formatNumber(ce.getHigh(), 0, true));
        } else {

            long stampValue = (long) e.getX();

            Timestamp stamp = new Timestamp( stampValue * 1000);

            String format = "";
            // These formats differ from the x axis: range 0 uses a 12-hour clock with AM/PM, and
            // ranges 3 to 6 include the year.
            switch (ChartSettings.rangeType)
            {
                case 1:
                    format = "E";
                    break;
                case 2:
                    format = "MMM dd";
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    format = "MMM dd, yy";
                    break;
                case 0:
                default:
                    format = "hh:mm a";
                    break;
            }

            DateFormat df = new SimpleDateFormat(format);
            df.setTimeZone(TimeZone.getTimeZone(ChartSettings.timeZoneId));
            String date = df.format(stamp);

            String text = e.getY() + " (" + date + ")";
            labelView.setText(text);
        }

        // Called after setText so the library measures and lays out the view with the new label.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts the view left by half its width and up by its full height; e.g. a 200 by 80 view
        // is drawn at (-100, -80) from the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
