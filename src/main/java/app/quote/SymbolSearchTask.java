/*
 * Runs a symbol search over HttpURLConnection on its own thread and posts the result to a Handler.
 * run downloads the whole response, and parseSearch keeps only the quotes that pass matchesFilter.
 * Matching quotes are written to a Bundle under consecutive numeric prefixes, with their count in
 * StockSize. The Message's what is 1 for a parsed response, 8 for a parse failure and 5 when the
 * connection or the read fails; the Bundle is attached in every case.
 */
package app.quote;

import finance.symbol.QuoteConstants;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class SymbolSearchTask extends Thread {
    private Handler handler;
    private String url;
    /**
     * Used only when QuoteConstants.showAds is set, where it selects asxExchangeMap instead of
     * nasdaqExchangeMap.
     */
    boolean strictMatch;
    private final String searchTag = "YaSearch";


    public SymbolSearchTask(Handler handler, String urls, boolean strictMatch) {
        this.handler = handler;
        this.url = urls;
        this.strictMatch = strictMatch;
    }

    // Returns 1 on success, 8 on failure; any parse error discards all results.
    public int parseSearch(String body, Bundle bundle) {
        try {

            JSONObject myjsonobject = new JSONObject(body);
            JSONArray array = (JSONArray)myjsonobject.get("quotes"); //load data into array
            int len = array.length();
            // Counts stored matches only, so tags run 0, 1, 2 without gaps even when entries in
            // between are skipped.
            int index =0;
            for (int i = 0; i<len; i++) {
                JSONObject quote = (JSONObject) array.get(i);
                String tag =String.valueOf(index);
                // Quotes that lack either exchange or symbol are skipped without being counted.
                if(quote.has("exchange") && quote.has("symbol")) {
                    String exchange = quote.getString("exchange");
                    String symbol = quote.getString("symbol");
                    // A quote without "quoteType" gets an empty one.
                    String quoteType = quote.optString("quoteType");
                    boolean isMatched = matchesFilter(exchange, symbol, quoteType);
                    if (!isMatched) continue;
                    bundle.putString(tag+"_t",quote.getString("symbol"));
                    bundle.putString(tag+"_x",quote.getString("exchange"));
                    // The display name falls back from longname to shortname to the symbol itself.
                    if(quote.has("longname")){
                        bundle.putString(tag+"_nq",quote.getString("longname"));
                    }else if(quote.has("shortname")){
                        bundle.putString(tag+"_nq",quote.getString("shortname"));
                    }else{
                        bundle.putString(tag+"_nq",quote.getString("symbol"));
                    }
                    if(quote.has("typeDisp")){
                        bundle.putString(tag+"_exchDisp",quote.getString("typeDisp"));
                    }else{
                        bundle.putString(tag+"_exchDisp",quote.getString("exchange"));
                    }
                    index++;
                }
            }
            bundle.putInt("StockSize",index);
            return 1;

        } catch (Exception ex) {

        }
        // Reached only through the catch; StockSize is reset to 0, although any keys written
        // before the error stay in the bundle.
        bundle.putInt("StockSize",0);
        return 8;
    }

    /**
     * Returns true as soon as one test passes. With showNews set, every quote passes; otherwise a
     * quote passes if exchange equals column 0 of a row in the map chosen by showAds and
     * strictMatch, or if symbol ends with an entry of australianSuffixes.
     */
    public boolean matchesFilter(String exchange, String symbol, String quoteType) {
        if (QuoteConstants.showNews) {
            return true;
        }

        if (QuoteConstants.showAds) {
            if (strictMatch) {
                int size = QuoteConstants.asxExchangeMap.length;
                for (int i = 0; i < size; i++) {
                    if (QuoteConstants.asxExchangeMap[i][0].equals(exchange)) {
                        return true;
                    }
                }
                for (String key : QuoteConstants.australianSuffixes) {
                    // The suffix scan stops at the first empty entry, so suffixes listed after an
                    // empty string are never tried; an empty suffix would otherwise match every
                    // symbol.
                    if(key.equals("")) break;
                    if (symbol.endsWith(key)) {
                        return true;
                    }
                }
                return false;
            } else {
                int size = QuoteConstants.nasdaqExchangeMap.length;
                for (int i = 0; i < size; i++) {
                    if (QuoteConstants.nasdaqExchangeMap[i][0].equals(exchange)) {
                        return true;
                    }
                }
                for (String key : QuoteConstants.australianSuffixes) {
                    if(key.equals("")) break;
                    if (symbol.endsWith(key)) {
                        return true;
                    }
                }

                return false;
            }

        } else {
            for (String key : QuoteConstants.australianSuffixes) {
                if(key.equals("")) break;
                if (symbol.endsWith(key)) {
                    return true;
                }
            }
            int size = QuoteConstants.asxExchangeMap.length;
            for (int i = 0; i < size; i++) {
                if (QuoteConstants.asxExchangeMap[i][0].equals(exchange)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void run() {
        URL aURL;
        Message msg = new Message();
        Bundle bundle = new Bundle();
        // Stays 5 when the URL is malformed or the connection or read throws, and the empty bundle
        // is still sent.
        int status = 5;
        HttpURLConnection connection= null;
        try {
            aURL = new URL(url);
            connection = (HttpURLConnection) aURL.openConnection();
            // 30000 ms, that is 30 seconds, applies both to connecting and to each read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent",QuoteConstants.userAgent);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuilder content = new StringBuilder();
            // readLine drops line breaks, so lines are joined without separators; JSON parsing
            // tolerates this because raw line breaks can appear only as whitespace between tokens.
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();
            status = parseSearch(content.toString(), bundle);

        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }finally {
            // Runs whether reading succeeded or threw, so the connection is released in both
            // cases.
            if (connection != null) {
                connection.disconnect();
            }
        }
        msg.what = status;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

}
