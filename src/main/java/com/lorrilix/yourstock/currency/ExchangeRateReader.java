/*
 * Fetches exchange rates on a worker thread, writes them into the caller's row maps and reports
 * success or failure to a handler. doInBackground calls fetchRates, which throttles, builds a URL,
 * downloads JSON and parses it into two parallel lists of symbols and rates. It then copies each
 * rate into the first row whose "tvName", with slashes removed, is a prefix of that symbol. The
 * rows are changed in place and the same list is returned. onPostExecute passes only the status to
 * the handler, as msg.what.
 */
package com.lorrilix.yourstock.currency;

import finance.symbol.QuoteConstants;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ExchangeRateReader extends AsyncTask {
    private final String tag = ExchangeRateReader.class.getSimpleName();

    private Context context;
    private List rows;
    private ExchangeRateActivity.RateHandler resultHandler;
    private ArrayList symbols = new ArrayList();
    private ArrayList rates = new ArrayList();

    // Status Ok:1; Error:2
    private int status = 1;
    private int symbolCount = 0;
    public static long lastRequestTime = 0;

    public ExchangeRateReader(List rows, Context context, ExchangeRateActivity.RateHandler handler) {
        this.context = context;
        this.resultHandler = handler;
        this.rows = rows;
    }

    /**
     * Keeps requests at least one second apart across all instances, since lastRequestTime is
     * static. Example: a request 300 ms ago gives elapsed 300 and sleep 700. If more than a second
     * has passed, sleep is negative and there is no wait.
     */
    private void throttle() {
        try {
            long interval = 1000L;
            long elapsed = System.currentTimeMillis() - lastRequestTime;
            long sleep = interval - elapsed;
            if ((sleep >= 0) && (sleep <= interval)) {
                Thread.sleep(sleep);
            }
            lastRequestTime = System.currentTimeMillis();
        } catch (Exception e) { }
    }

    /**
     * Reads spark.result and takes each entry's symbol and response[0].meta.regularMarketPrice. A
     * malformed entry fails before either add, so symbols and rates stay the same length with
     * matching indexes. If the outer structure is malformed, nothing is added.
     */
    private void parseResponse(String responseJson) {
        try {
            JSONArray resultArray = new JSONObject(responseJson)
                    .getJSONObject("spark")
                    .getJSONArray("result");

            for (int i = 0; i < resultArray.length(); i++) {
                try {
                    JSONObject symbolJson = resultArray.getJSONObject(i);
                    String symbol = symbolJson.getString("symbol");
                    String rate = symbolJson
                            .getJSONArray("response")
                            .getJSONObject(0)
                            .getJSONObject("meta")
                            .getString("regularMarketPrice");
                    symbols.add(symbol);
                    rates.add(rate);
                } catch (Exception e) { }
            }
        } catch (Exception e) { }
    }

    /**
    This background method can't access UI.
     */
    protected List fetchRates(String... urls) {
        // Marked as error up front, so any exception before the body is read leaves status at 2.
        status = 2;
        try {
            throttle();
            symbols.clear();
            rates.clear();

            // Random numbers=1,2
            int rng = (int)(Math.random() * 2 + 1);
            String testingUrl = String.format(QuoteConstants.sparkUrlTemplate + urls[0], rng);

            OkHttpClient httpClient = new OkHttpClient();
            Request httpRequest = new Request.Builder()
                    .url(testingUrl)
                    .build();

            Response httpResponse = httpClient.newCall(httpRequest).execute();
            if (httpResponse.isSuccessful()) {
                ResponseBody responseBody = httpResponse.body();
                if (responseBody != null) {
                    String responseJson = responseBody.string().trim();
                    // Success is set once a body is read, even if parsing later yields no pairs.
                    status = 1;
                    parseResponse(responseJson);
                }
            }
        } catch (Exception e) { }

        // Iterate rows to match symbols and rates
        if (status == 1) {
            // For each symbol, only the first matching row is updated. Example: row "USD/JPY"
            // becomes "USDJPY" and matches any symbol starting with it. Rows with no matching
            // symbol keep their previous tvRate.
            int rowCount = rows.size();
            symbolCount = symbols.size();

            for (int j = 0; j < symbolCount; j++) {
                for (int k = 0; k < rowCount; k++) {
                    Map rowMap = (Map) rows.get(k);
                    String name = (String) rowMap.get("tvName");
                    name = name.replace("/", "");
                    if ( ((String) symbols.get(j)).startsWith(name) ) {
                        // Only set exchange rate
                        rowMap.put("tvRate", rates.get(j));
                        break;
                    }
                }
            }
        }

        return rows;
    }

    /**
    Methods to send results
     */
    protected void sendResult(List mapRows) {
        // The rows were already updated in place, so the message carries only the status: 1 for
        // success, 2 for error.
        Message msg = new Message();
        if (status == 1) {
            msg.what = 1;
        } else {
            msg.what = 2;
        }
        resultHandler.sendMessage(msg);
    }

    // Background task
    @Override
    protected Object doInBackground(Object[] args) {
        // Runs on the worker thread; its return value is handed to onPostExecute on the UI thread.
        return fetchRates((String[])args);
    }

    // Result
    @Override
    protected void onPostExecute(Object result) { sendResult((List)result); }
}
