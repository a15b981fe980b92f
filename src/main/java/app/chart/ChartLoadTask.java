/*
 * Downloads a price history as JSON on a background thread, turns its close prices into chart
 * entries and draws them as one filled line on a LineChart, then reports the outcome through a
 * Handler. The constructor configures the chart once and installs an x-axis formatter and a
 * marker. Calling execute with the URL string as the first argument runs doInBackground, then
 * downloadData, then parseResponse, and AsyncTask then calls onPostExecute and showChart on the UI
 * thread. The status field carries the result between the two threads: 1 after a successful parse,
 * 2 on any failure. Parsing writes the shared ChartSettings time zone, trading period and date
 * label, which the formatter, the marker and showChart read afterwards.
 */
package app.chart;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartLoadTask extends AsyncTask {

    private final String tag = "ChartAsyncTask";

    private LineChart chart;
    private String symbol;
    private Handler handler;
    /**
     * Filled by parseResponse in the background and handed to the data set in showChart;
     * downloadData empties it before each download.
     */
    private ArrayList<Entry> dataPoints = new ArrayList<>();
    private ArrayList extraPoints = new ArrayList<>();
    /**
     * downloadData sets this to 1 before working, then overwrites it with the parse result or with
     * 2 on an exception; showChart uses it to choose its path and sends it as Message.what.
     */
    public int status = 2;

    private Context context;

    public ChartLoadTask(Context context, LineChart chart, String symbol, Handler handler) {
        this.chart = chart;
        this.context = context;
        // Upper-cased once here; it becomes the data set label in showChart.
        this.symbol = symbol.toUpperCase();
        this.handler = handler;

        this.chart.setTouchEnabled(true);
        this.chart.getDescription().setEnabled(false);
        this.chart.animateX(500);
        this.chart.animateY(500);
        this.chart.setDragEnabled(true);
        this.chart.setScaleEnabled(true);
        this.chart.setPinchZoom(true);

        MarkerView marker = new ChartMarkerView(this.context, R.layout.chart_marker_view);
        marker.setChartView(this.chart);
        this.chart.setMarker(marker);

        XAxis xAxis = this.chart.getXAxis();
        ValueFormatter xAxisFormatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Axis x values are epoch seconds stored as floats, and multiplying by 1000 gives
                // the milliseconds Timestamp expects, e.g. 1700000000 becomes 1700000000000.
                Timestamp stamp = new Timestamp((long)value * 1000);

                String format = "";
                // rangeType is read at format time, so labels follow whichever range was set most
                // recently; ranges 4 to 6 show month and year only, and unknown types fall back to
                // hours and minutes.
                switch (ChartSettings.rangeType)
                {
                    case 1:
                        format = "E";
                        break;
                    case 2:
                    case 3:
                        format = "MMM dd";
                        break;
                    case 4:
                    case 5:
                    case 6:
                        format = "MMM, yy";
                        break;
                    case 0:
                    default:
                        format = "HH:mm";
                        break;
                }

                DateFormat df = new SimpleDateFormat(format);
                // Formats in the exchange zone stored by the last parse rather than in the device
                // zone.
                df.setTimeZone(TimeZone.getTimeZone(ChartSettings.timeZoneId));

                return df.format(stamp);
            }
        };

        xAxis.setValueFormatter(xAxisFormatter);
    }


    /**
     * Reads chart.result[0] from the response, stores its zone and first trading period in
     * ChartSettings, and appends an entry for each non-null close. Returns 1 on success and 2 when
     * a required piece is missing or has the wrong type, or when the close and timestamp arrays
     * differ in length.
     */
    private int parseResponse(String inputStr)
    {
        String exchangeTimeZoneName = "";
        JSONArray timeArray;
        JSONObject indicators;

        try
        {
            JSONObject json = new JSONObject(inputStr);
            JSONObject chart = (JSONObject)json.get("chart");
            JSONArray resultArray = (JSONArray)chart.get("result");
            JSONObject obj = (JSONObject)resultArray.get(0);

            timeArray = (JSONArray)obj.get("timestamp");
            indicators = (JSONObject)obj.get("indicators");
            JSONObject meta = (JSONObject)obj.get("meta");

            if (meta.has("exchangeTimezoneName")) {
                ChartSettings.timeZoneId = meta.getString("exchangeTimezoneName");
            }
            else {
                // Default zone used when the response names none.
                ChartSettings.timeZoneId = "Australia/Sydney";
            }

            // Only the first period of the first group is kept; without it both bounds fall back
            // to 0. showChart uses these values as the x-axis bounds for range type 0.
            if (meta.has("tradingPeriods")) {
                JSONArray tradingPeriods = (JSONArray) meta.get("tradingPeriods");
                JSONArray innerArray = (JSONArray)tradingPeriods.get(0);
                JSONObject periodObj = (JSONObject)innerArray.get(0);
                ChartSettings.tradingStart = Float.parseFloat(periodObj.getString("start"));
                ChartSettings.tradingEnd = Float.parseFloat(periodObj.getString("end"));
            }
            else {
                ChartSettings.tradingStart = 0;
                ChartSettings.tradingEnd = 0;
            }

            if (meta.has("currentTradingPeriod")) {
                // The nested try keeps a malformed currentTradingPeriod from failing the whole
                // parse, because the name only decorates the date label.
                try {
                    JSONObject currentTradingPeriod = (JSONObject) meta.get("currentTradingPeriod");
                    JSONObject regularObj = (JSONObject) currentTradingPeriod.get("regular");
                    exchangeTimeZoneName = regularObj.getString("timezone");
                } catch (Exception e) {
                    exchangeTimeZoneName = "";
                }
            }
        }
        catch(Exception e)
        {
            // Returning here skips the second block, so no entries are added; any settings written
            // above before the failure keep their new values.
            return 2;
        }

        try {
            JSONArray closeArray;

            JSONArray innerArray = (JSONArray) indicators.get("quote");
            JSONObject entryObj = (JSONObject) innerArray.get(0);

            if (entryObj.has("close")) {
                closeArray = (JSONArray) entryObj.get("close");
            } else {
                return 2;
            }

            // Closes and timestamps are paired by index, so unequal lengths reject the whole
            // response.
            if (closeArray.length() != timeArray.length()) {
                return 2;
            }

            // -1 means no entry was added; after the loop it holds the timestamp of the last
            // non-null close.
            float xValue = -1;

            for (int j = 0; j < timeArray.length(); j++) {
                String closePrice = closeArray.getString(j);
                // Missing closes are JSON null, which getString returns as "null". Those slots are
                // skipped, so closes [1.5, null, 2.0] with three timestamps give two entries and a
                // label taken from the third timestamp.
                if (!"null".equals(closePrice)) {
                    float yValue = Float.parseFloat(closePrice);

                    String timeValueStr = timeArray.getString(j);
                    xValue = Float.parseFloat(timeValueStr);
                    dataPoints.add(new Entry(xValue, yValue));
                }
            }

            // Cleared first so that a response with no usable closes leaves an empty label, which
            // showChart then leaves out of the legend.
            ChartSettings.dateLabel = "";

            if (xValue != -1)
            {
                String dateFormat = "MMM dd, yy";
                DateFormat df = new SimpleDateFormat(dateFormat);

                Timestamp stamp = new Timestamp((long) xValue * 1000);

                df.setTimeZone(TimeZone.getTimeZone(ChartSettings.timeZoneId));
                String date = df.format(stamp);

                // The exchange zone name is appended in parentheses only when currentTradingPeriod
                // supplied one.
                if ("".equals(exchangeTimeZoneName))
                {
                    ChartSettings.dateLabel = date;
                }
                else {
                    ChartSettings.dateLabel = date + " (" + exchangeTimeZoneName + ")";
                }
            }

        } catch (Exception e) {
            return 2;
        }

        return 1;
    }


    /**
     * Reads the whole response at request[0] with 30-second connect and read timeouts and joins
     * the lines without separators before parsing. Any exception sets status to 2. The returned
     * list is null; showChart works from the fields instead.
     */
    protected List downloadData(String ... request) {

        dataPoints.clear();
        extraPoints.clear();

        status = 1;
        BufferedReader rd = null;
        try {
            URL url = new URL(request[0]);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }

            String responseStr =  sb.toString();
            status = parseResponse(responseStr);

        } catch (MalformedURLException ex1) {
            status = 2;
        } catch (IOException ex2) {
            status = 2;
        }
        catch (Exception ex){
            status = 2;
        } finally {
            // The reader is closed on every path, and an error while closing is ignored.
            try { if (rd != null) rd.close(); } catch (IOException ex) {}
        }

        return null;
    }


    /**
     * On status 2 it only sends the failure message. Otherwise it builds the data set from
     * dataPoints, sets the axis bounds and styling, installs the data and then sends the success
     * message, so each call sends exactly one message.
     */
    protected void showChart(List data) {

        Message message = new Message();

        if (status == 2)
        {
            message.what = status;
            handler.sendMessage(message);
            return;
        }

        XAxis xAxis = chart.getXAxis();

        // Clearing both bounds first lets other ranges autoscale even after a range-0 load has
        // fixed them.
        xAxis.resetAxisMaximum();
        xAxis.resetAxisMinimum();

        // Only range type 0 is clamped, to the trading period parsed from the response.
        switch (ChartSettings.rangeType)
        {
            case 0:
                xAxis.setAxisMaximum(ChartSettings.tradingEnd);
                xAxis.setAxisMinimum(ChartSettings.tradingStart);
                break;
        }

        LineDataSet set1;

        if (!"".equals(ChartSettings.dateLabel)) {
            set1 = new LineDataSet(dataPoints, symbol + "   " + ChartSettings.dateLabel);
        }
        else {
            set1 = new LineDataSet(dataPoints, symbol);
        }

        set1.setDrawIcons(false);
        set1.enableDashedLine(0f, 0f, 0f);
        set1.setColor(0xFF58FA58);
        set1.setCircleColor(0xFF58FA58);
        set1.setDrawValues(false);
        set1.setHighLightColor(0xFFFF00FF);

        // Fewer points get thicker lines and dots: 8 points give 3, 25 give 2, and anything above
        // 40 gives 1.
        int numPoints = dataPoints.size();
        if (numPoints <= 10) {
            set1.setLineWidth(3f);
            set1.setCircleRadius(3f);
        }
        else if (numPoints <= 20) {
            set1.setLineWidth(2.5f);
            set1.setCircleRadius(2.5f);
        }
        else if (numPoints <= 30) {
            set1.setLineWidth(2f);
            set1.setCircleRadius(2f);
        }
        else if (numPoints <= 40) {
            set1.setLineWidth(1.5f);
            set1.setCircleRadius(1.5f);
        }
        else {
            set1.setLineWidth(1f);
            set1.setCircleRadius(1f);
        }

        set1.setDrawCircleHole(false);
        set1.setFormLineWidth(1f);
        set1.setFormLineDashEffect(new DashPathEffect(new float[]{ 10f, 5f}, 0f));
        set1.setFormSize(15f);
        set1.setValueTextSize(12f);
        set1.enableDashedHighlightLine(10f, 5f, 0f);
        set1.setDrawFilled(true);
        // Fills down to the left axis minimum as read at draw time, so the shaded area follows the
        // current axis scale instead of stopping at zero.
        set1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chart.getAxisLeft().getAxisMinimum();
            }
        });

        set1.setFillColor(0xFFA5DF00);

        // create a data object with the data sets
        ArrayList<ILineDataSet> sets = new ArrayList<>();
        sets.add(set1);
        LineData lineData = new LineData(sets);

        // set data
        chart.setData(lineData);
        chart.highlightValue(0f, 0);

        message.what = status;
        handler.sendMessage(message);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Runs off the UI thread; the first execute argument must be the URL string.
        return downloadData((String) objects[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the UI thread after doInBackground, so touching the chart here is allowed.
        showChart((List)o);
    }
}
