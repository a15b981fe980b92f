package data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.chart.ChartSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a chart URL off the UI thread and sends the handler one message. On success its what is
 * doneWhat and its data holds "size", "tsStart" and "tsEnd", then per point i "ts_i" (epoch
 * seconds), "z_i" (close), "v_i" (volume), "o_i", "h_i" and "l_i". On failure its what is failWhat.
 * The answer is read as ChartLoadTask reads it: chart.result[0] with timestamp, meta and
 * indicators.quote[0]. Times without a close are skipped. tsStart and tsEnd are the first trading
 * period, or the first and last time when meta has none. The exchange's zone goes to
 * ChartSettings.timeZoneId.
 */
public class HistoryFetchThread extends Thread {
    private final Handler handler;
    private final String url;
    private final int doneWhat;
    private final int failWhat;

    public HistoryFetchThread(Handler handler, String url, int doneWhat, int failWhat) {
        this.handler = handler;
        this.url = url;
        this.doneWhat = doneWhat;
        this.failWhat = failWhat;
    }

    @Override
    public void run() {
        Message message = handler.obtainMessage(failWhat);
        try {
            message.setData(parse(download()));
            message.what = doneWhat;
        } catch (IOException | JSONException | RuntimeException e) {
            message.what = failWhat;
        }
        handler.sendMessage(message);
    }

    private String download() throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        StringBuilder sb = new StringBuilder();
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    private Bundle parse(String body) throws JSONException {
        JSONObject result = new JSONObject(body).getJSONObject("chart").getJSONArray("result").getJSONObject(0);
        JSONObject meta = result.getJSONObject("meta");
        JSONArray times = result.getJSONArray("timestamp");
        JSONObject quote = result.getJSONObject("indicators").getJSONArray("quote").getJSONObject(0);
        JSONArray close = quote.getJSONArray("close");
        JSONArray open = quote.getJSONArray("open");
        JSONArray high = quote.getJSONArray("high");
        JSONArray low = quote.getJSONArray("low");
        JSONArray volume = quote.getJSONArray("volume");

        ChartSettings.timeZoneId = meta.optString("exchangeTimezoneName", "Australia/Sydney");

        Bundle bundle = new Bundle();
        int size = 0;
        for (int i = 0; i < times.length(); i++) {
            if (close.isNull(i)) {
                continue;
            }
            float price = (float) close.getDouble(i);
            bundle.putLong("ts_" + size, times.getLong(i));
            bundle.putFloat("z_" + size, price);
            bundle.putLong("v_" + size, volume.isNull(i) ? 0 : volume.getLong(i));
            bundle.putFloat("o_" + size, open.isNull(i) ? price : (float) open.getDouble(i));
            bundle.putFloat("h_" + size, high.isNull(i) ? price : (float) high.getDouble(i));
            bundle.putFloat("l_" + size, low.isNull(i) ? price : (float) low.getDouble(i));
            size++;
        }
        bundle.putInt("size", size);

        JSONArray periods = meta.optJSONArray("tradingPeriods");
        if (periods != null) {
            JSONObject period = periods.getJSONArray(0).getJSONObject(0);
            bundle.putLong("tsStart", period.getLong("start"));
            bundle.putLong("tsEnd", period.getLong("end"));
        } else {
            bundle.putLong("tsStart", times.getLong(0));
            bundle.putLong("tsEnd", times.getLong(times.length() - 1));
        }
        return bundle;
    }
}
