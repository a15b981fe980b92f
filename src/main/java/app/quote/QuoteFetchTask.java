/*
 * Runs one HTTP quote request on its own thread and hands the outcome to a Handler as a Message.
 * run calls fetch, which builds the request address from a template plus the stored url and
 * downloads the body with OkHttp. Depending on mode, fetch then parses the body either as a
 * multi-symbol spark list or as a single quote response. Both parsers write string fields into one
 * Bundle, which also carries closeDialog, sendCount, index and QueryType. The Message's what is
 * 211 when the download and the parse both succeed, with the Bundle attached, and 212 otherwise,
 * with no data attached.
 */
package app.quote;

import finance.symbol.QuoteConstants;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Each instance performs a single fetch; the constructor only stores its arguments, and nothing
 * happens until Thread.start runs run on the new thread.
 */
public class QuoteFetchTask extends Thread {
    private Handler handler;
    /**
     * Compared only against QuoteConstants.listQuoteMode in fetch, to choose which parser reads
     * the body.
     */
    private int mode;
    /**
     * Not interpreted here; it is copied into the reply Bundle as "QueryType", and only when the
     * download succeeds.
     */
    private int queryType;
    private String url;
    /**
     * sendCount and index are copied unchanged into the reply Bundle under the keys "sendCount"
     * and "index".
     */
    public int sendCount;
    /**
     * Boxed value that putBoolean unboxes in fetch, so it must be non-null by the time the task
     * runs.
     */
    private Boolean closeDialog;
    public int index;

    public QuoteFetchTask(Handler handler, int mode, int queryType,String urls, Boolean closeDialog,int sendCount,int index) {
        this.handler = handler;
        this.mode = mode;
        this.queryType = queryType;
        this.url = urls;
        this.sendCount = sendCount;
        this.index = index;
        this.closeDialog = closeDialog;
    }

    // Returns 211 on success, 8 on failure.
    private int parseQuote(String body, Bundle bundle) {
        try {
            JSONObject myjsonobject = new JSONObject(body);
            JSONObject quoteResponse = (JSONObject)myjsonobject.get("quoteResponse");
            if(quoteResponse == null) return 8;
            JSONArray array = (JSONArray)quoteResponse.get("result"); //load data into array
            // Only the first element of result is read; an empty array, or a first element without
            // "symbol", falls through to the final return 8.
            if (array.length() > 0) {

                JSONObject quote = (JSONObject)array.get(0);
                if(quote != null && quote.has("symbol")) {
                    String stkSymbol = quote.getString("symbol");
                    //set default value
                    String stkPrice = "N/A";
                    String stkChange = "N/A";
                    String stkChangePer = "N/A";
                    String stkLastTime = "N/A";
                    String stkOpen = "N/A";
                    String stkPreClose = "N/A";
                    String volume = "N/A";
                    String high = "N/A";
                    String low = "N/A";
                    String h52 = "N/A";
                    String l52 = "N/A";
                    String eps = "N/A";
                    String pe = "N/A";
                    String mCap = "N/A";
                    String beta = "N/A";

                    // Each numeric field is an object whose "fmt" member holds display text, so
                    // {"fmt":"12.34"} yields "12.34"; a field that is not an object, or that lacks
                    // "fmt", throws, and the whole parse returns 8.
                    if(quote.has("regularMarketPrice")) {
                        JSONObject regularMarketPrice = (JSONObject) quote.get("regularMarketPrice");
                        stkPrice = regularMarketPrice.getString("fmt");
                    }
                    if(quote.has("regularMarketChange")) {
                        JSONObject regularMarketChange = (JSONObject) quote.get("regularMarketChange");
                        stkChange = regularMarketChange.getString("fmt");
                    }
                    if(quote.has("regularMarketChangePercent")) {
                        JSONObject regularMarketChangePercent = (JSONObject) quote.get("regularMarketChangePercent");
                        // The percent sign is stripped, so "1.23%" is stored as "1.23".
                        stkChangePer = regularMarketChangePercent.getString("fmt").replace("%","");
                    }
                    if(quote.has("regularMarketTime")) {
                        JSONObject regularMarketTime = (JSONObject) quote.get("regularMarketTime");
                        stkLastTime = regularMarketTime.getString("fmt");
                    }
                    if(quote.has("regularMarketOpen")) {
                        JSONObject regularMarketOpen = (JSONObject) quote.get("regularMarketOpen");
                        stkOpen = regularMarketOpen.getString("fmt");
                    }
                    if(quote.has("regularMarketPreviousClose")) {
                        JSONObject regularMarketPreviousClose = (JSONObject) quote.get("regularMarketPreviousClose");
                        stkPreClose = regularMarketPreviousClose.getString("fmt");
                    }
                    if(quote.has("regularMarketVolume")) {
                        JSONObject regularMarketVolume = (JSONObject) quote.get("regularMarketVolume");
                        // Volume reads "longFmt" rather than "fmt"; a volume object without
                        // "longFmt" throws and fails the parse.
                        volume = regularMarketVolume.getString("longFmt");
                    }
                    if(quote.has("regularMarketDayHigh")) {
                        JSONObject regularMarketDayHigh = (JSONObject) quote.get("regularMarketDayHigh");
                        high = regularMarketDayHigh.getString("fmt");
                    }
                    if(quote.has("regularMarketDayLow")) {
                        JSONObject regularMarketDayLow = (JSONObject) quote.get("regularMarketDayLow");
                        low = regularMarketDayLow.getString("fmt");
                    }
                    if(quote.has("fiftyTwoWeekHigh")) {
                        JSONObject fiftyTwoWeekHigh = (JSONObject) quote.get("fiftyTwoWeekHigh");
                        h52 = fiftyTwoWeekHigh.getString("fmt");
                    }
                    if(quote.has("fiftyTwoWeekLow")) {
                        JSONObject fiftyTwoWeekLow = (JSONObject) quote.get("fiftyTwoWeekLow");
                        l52 = fiftyTwoWeekLow.getString("fmt");
                    }
                    if(quote.has("epsTrailingTwelveMonths")) {
                        JSONObject epsTrailingTwelveMonths = (JSONObject) quote.get("epsTrailingTwelveMonths");
                        eps = epsTrailingTwelveMonths.getString("fmt");
                    }
                    if(quote.has("trailingPE")) {
                        JSONObject trailingPE = (JSONObject) quote.get("trailingPE");
                        pe = trailingPE.getString("fmt");
                    }
                    if(quote.has("marketCap")) {
                        JSONObject marketCap = (JSONObject) quote.get("marketCap");
                        mCap = marketCap.getString("fmt");
                    }
                    if(quote.has("beta")) {
                        JSONObject betaObject = (JSONObject) quote.get("beta");
                        beta = betaObject.getString("fmt");
                    }

                    // A positive change gets an explicit plus sign, so "1.25" becomes "+1.25",
                    // while "-0.40", "0.00", "N/A" and any one-character value such as "0" are
                    // left unchanged.
                    if(stkChange.length()>1 && !stkChange.startsWith("-") && !"0.00".equals(stkChange) && !stkChange.equals("N/A") ){
                        stkChange = "+".concat(stkChange);
                    }

                    // Each value is stored under "1_" plus column 0 of the summaryFieldNames row
                    // picked by the index constant beside it. An "N/A" marker is stored as an
                    // empty string, so every one of these keys exists after a successful parse.
                    final String[][] fieldTable = QuoteConstants.summaryFieldNames;
                    // Stored without the N/A check, because reaching this point requires "symbol"
                    // to be present.
                    bundle.putString("1_"+fieldTable[QuoteConstants.symbolIndex][0], stkSymbol);
                    String prefix = "1_";
                    String fieldKey = fieldTable[QuoteConstants.lastIndex][0];
                    if("N/A".equals(stkPrice)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,stkPrice);
                    }
                    fieldKey = fieldTable[QuoteConstants.changeIndex][0];
                    if("N/A".equals(stkChange)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,stkChange);
                    }
                    fieldKey = fieldTable[QuoteConstants.changePctIndex][0];
                    if("N/A".equals(stkChangePer)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,stkChangePer);
                    }
                    fieldKey = fieldTable[QuoteConstants.highIndex][0];
                    if("N/A".equals(volume)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,volume);
                    }
                    fieldKey = fieldTable[QuoteConstants.lowIndex][0];
                    if("N/A".equals(stkOpen)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,stkOpen);
                    }
                    fieldKey = fieldTable[QuoteConstants.timeIndex][0];
                    if("N/A".equals(high)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,high);
                    }
                    fieldKey = fieldTable[QuoteConstants.volumeIndex][0];
                    if("N/A".equals(low)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,low);
                    }
                    fieldKey = fieldTable[QuoteConstants.openIndex][0];
                    if("N/A".equals(h52)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,h52);
                    }
                    fieldKey = fieldTable[QuoteConstants.high52Index][0];
                    if("N/A".equals(l52)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,l52);
                    }
                    fieldKey = fieldTable[QuoteConstants.peIndex][0];
                    if("N/A".equals(pe)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,pe);
                    }
                    fieldKey = fieldTable[QuoteConstants.low52Index][0];
                    if("N/A".equals(eps)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,eps);
                    }
                    fieldKey = fieldTable[QuoteConstants.epsIndex][0];
                    if("N/A".equals(stkLastTime)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,stkLastTime);
                    }
                    fieldKey = fieldTable[QuoteConstants.sharesIndex][0];
                    if("N/A".equals(mCap)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,mCap);
                    }
                    fieldKey = fieldTable[QuoteConstants.nameIndex][0];
                    if("N/A".equals(beta)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,beta);
                    }
                    fieldKey = fieldTable[QuoteConstants.exchangeIndex][0];
                    if("N/A".equals(stkPreClose)){
                        bundle.putString(prefix+fieldKey,"");
                    }else{
                        bundle.putString(prefix+fieldKey,stkPreClose);
                    }

                    return 211;
                }
            }
        } catch(Exception e) {
           return 8;
        }
        return 8;
    }

    // Returns 211 on success, 212 on failure.
    private int parseSpark(String body, Bundle bundle) {
        try {
            // Expects spark.result to be an array of entries, each with a symbol and a response
            // array whose first element holds a meta object; a missing spark or result throws and
            // returns 212.
            JSONObject myjsonobject = new JSONObject(body);
            JSONObject spark = myjsonobject.getJSONObject("spark");
            JSONArray results = spark.getJSONArray("result");
            int length = results.length();
            int trueLength = 0;
            // One formatter serves all entries, and its time zone is reset before each format, so
            // each time appears as a 12-hour clock with an AM/PM marker in its own exchange's
            // zone.
            String dfCT = "hh:mma";
            SimpleDateFormat sdf = new SimpleDateFormat(dfCT);
            for(int index=0;index<length;index++) {
                // A failure inside one entry skips only that entry. Keys use the entry's position
                // in result rather than the count stored, so if entry 1 of 3 fails, the bundle
                // holds 0_ and 2_ keys and StockSize is 2.
                try {
                    JSONObject entry = results.getJSONObject(index);
                    String symbol = entry.getString("symbol");
                    JSONArray response = entry.getJSONArray("response");
                    JSONObject response0 = response.getJSONObject(0);
                    JSONObject meta = response0.getJSONObject("meta");
                    // Price and previous close are stored as their raw text, while their double
                    // values feed the change arithmetic.
                    String price = meta.getString("regularMarketPrice");
                    String previousClosePrice = meta.getString("chartPreviousClose");
                    double price1 = meta.getDouble("regularMarketPrice");
                    double previousClosePrice1 = meta.getDouble("chartPreviousClose");
                    // Example: a price of 101.5 and a previous close of 100 give a change of 1.5,
                    // stored as "+1.50", and a percentage of 1.5, stored as "1.50".
                    double change = price1 - previousClosePrice1;
                    Double changePercentage = change / previousClosePrice1 * 100;
                    String changeStr = String.format("%.2f", change);
                    String changePerStr;
                    try {
                        changePerStr = String.format("%.2f", changePercentage);
                    } catch(Exception ee){
                        continue;
                    }
                    // Only strictly positive changes get a plus sign; zero stays "0.00", and
                    // negative values already carry "-".
                    if(change > 0){
                        changeStr = "+" + changeStr;
                    }
                    // regularMarketTime is in seconds and Date takes milliseconds, hence the
                    // multiplication by 1000L, so 60 becomes 60000.
                    long unix_seconds = meta.getLong("regularMarketTime");
                    String exchangeTimezoneName = meta.getString("exchangeTimezoneName");
                    String timezone = meta.getString("timezone");
                    sdf.setTimeZone(TimeZone.getTimeZone(exchangeTimezoneName));
                    long unix_seconds_1000 = unix_seconds*1000L;
                    // The clock time uses exchangeTimezoneName while the appended suffix is the
                    // separate "timezone" text, giving for example "09:30AM" followed by a space
                    // and that text.
                    String qLastTime = sdf.format(new Date(unix_seconds_1000)) + " " +timezone;
                    bundle.putString(index+"_t",symbol);
                    // The "_e" key is always written as an empty string.
                    bundle.putString(index+"_e","");
                    bundle.putString(index+"_l",price);
                    bundle.putString(index+"_c",changeStr);
                    bundle.putString(index+"_cp",changePerStr);
                    bundle.putString(index+"_y",previousClosePrice);
                    bundle.putString(index+"_lt",qLastTime);
                    trueLength++;
                }catch(Exception e){
                    continue;
                }
            }
            // Counts only the entries actually stored; it is written and 211 is returned even when
            // the count is 0.
            bundle.putInt("StockSize",trueLength);
            return 211;
        }
        catch(Exception e) {
            return 212;
        }
    }

    /**
     * Runs synchronously on the calling thread: it downloads, then parses, then posts one Message
     * to handler.
     */
    private void fetch() {
        Bundle bundle = new Bundle();
        String responseBody = "";
        int status;
        try {
            // rand is 1 or 2: Math.random() times a range of 2 lies in [0,2), truncates to 0 or 1,
            // and adding min gives 1 or 2; it fills the template's format slot.
            int min = 1;
            int max = 2;
            int range = max - min + 1;
            int rand = (int) (Math.random() * range) + min;
            // The url is appended after formatting, so a "%" in it is kept as it is.
            String resolvedUrl = String.format(QuoteConstants.sparkUrlTemplate, rand) + url;
            Request httpRequest = new Request
                    .Builder().url(resolvedUrl).build();
            // A new OkHttpClient is built for each request, and execute blocks until the response
            // arrives or fails; network errors land in the catch as status 212.
            Response httpResponse = new OkHttpClient().newCall(httpRequest).execute();
            if (httpResponse.isSuccessful()) {
                ResponseBody body = httpResponse.body();
                // Status 211 here means only that a body was downloaded; the parse step decides
                // the final code.
                if (body != null) {
                    String bodyString = body.string();
                    responseBody = bodyString.trim();
                    status = 211;
                } else {
                    status = 212;
                }

            } else {
                status = 212;
            }
        } catch(Exception e) {
            status = 212;
        }

        Message msg = new Message();
        // These three keys are written before the status check, but the bundle is attached only on
        // full success, so a 212 Message carries no data.
        bundle.putBoolean("closeDialog",closeDialog);
        bundle.putInt("sendCount",sendCount);
        bundle.putInt("index",index);
        if (status == 211) {
            bundle.putInt("QueryType",queryType);
            int parseStatus;
            // Any mode other than listQuoteMode goes to the single-quote parser.
            if(mode == QuoteConstants.listQuoteMode)
                parseStatus = parseSpark(responseBody,bundle);
            else
                parseStatus = parseQuote(responseBody,bundle);
            // parseQuote signals failure with 8 and parseSpark with 212; this step maps both to a
            // 212 Message.
            if (parseStatus == 211){
                msg.what = 211;
                msg.setData(bundle);
            }else{
                msg.what = 212;
            }

        } else {
            msg.what = 212;
        }
        handler.sendMessage(msg);

    }
    @Override
    public void run() {
        // run only delegates to fetch, so calling run directly instead of start performs the
        // request on the caller's thread.
        fetch();
    }
}
