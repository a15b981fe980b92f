/*
 * Fetches stock quotes from Yahoo Finance on a worker thread and reports the outcome to a Handler
 * as a Message. fetchQuote installs a fresh process-wide CookieManager and loads the home page,
 * which sets cookies and may embed a crumb. It then calls fetchCrumb and requests the quote URL
 * built from urlTemplate and the chosen crumb. The JSON reply goes to the list parser or the
 * single-quote parser, which write string fields into a Bundle. Cookies are cleared before the one
 * result message is sent.
 */
package app.quote;

import finance.symbol.QuoteConstants;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuoteFetcher extends Thread {

    /**
     * Receives every outcome message; sendMessage is called from this worker thread, so delivery
     * happens on the thread that owns the handler's looper.
     */
    private Handler handler;
    private String  symbols;
    private int     requestMode;
    private int     queryType;
    /**
     * Format string that String.format fills with the host number (1 or 2) and then the crumb, in
     * that order.
     */
    private String  urlTemplate;


    public QuoteFetcher(Handler handler, String reqUrl, int reqMode, int qType, String symbols) {
        this.handler      = handler;
        this.urlTemplate  = reqUrl;
        this.symbols      = symbols;
        this.requestMode  = reqMode;
        this.queryType    = qType;
    }


    // 从 Yahoo getcrumb 接口获取 crumb
    private String fetchCrumb() {
        // Math.random() is in [0,1), so the value is in [1,3) and the cast yields 1 or 2, picking
        // host query1 or query2.
        int lnNum = (int)(Math.random() * 2 + 1);
        String crumb = "";
        HttpURLConnection lpYa = null;
        try {
            // No cookies are set here; the request relies on the default CookieHandler that
            // fetchQuote installs and fills from the home page, so it only works after that
            // request.
            String cookiePingUrl = "https://query" + lnNum + ".finance.yahoo.com/v1/test/getcrumb";
            lpYa = (HttpURLConnection) new URL(cookiePingUrl).openConnection();
            lpYa.setConnectTimeout(30000);
            lpYa.setReadTimeout(30000);
            lpYa.setRequestProperty("User-Agent", QuoteConstants.userAgent);
            // A non-200 status leaves the crumb as the empty string.
            if (lpYa.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(lpYa.getInputStream()));
                // Only the first line of the body is taken as the crumb.
                String line = reader.readLine();
                reader.close();
                crumb = line;
            }
        } catch (Exception e) {}
        finally {
            if (lpYa != null) lpYa.disconnect();
        }
        // Any exception during the request is swallowed, so callers get the empty string rather
        // than an error.
        return crumb;
    }

    // 解析多股票报价 JSON（symbol/price/change/changePct/marketTime）
    private int parseMultiQuote(String content, Bundle data) {
        try {
            // Expects an object of the form {"quoteResponse":{"result":[...]}}; if either key is
            // missing, get throws and the catch returns 8.
            JSONObject jsonContent   = new JSONObject(content);
            JSONObject jsonQuoteRoot = (JSONObject) jsonContent.get("quoteResponse");
            if (jsonQuoteRoot == null) return 8;

            JSONArray result = (JSONArray) jsonQuoteRoot.get("result");
            int nResultCount = 0;
            if (result != null) {
                nResultCount = result.length();
                // An empty result array returns 8 before any key is written to the bundle.
                if (nResultCount <= 0) return 8;
                for (int i = 0; i < nResultCount; i++) {
                    JSONObject data_1 = (JSONObject) result.get(i);
                    // Stops at the first entry without a symbol; entries already stored remain in
                    // the bundle.
                    if (!data_1.has("symbol")) break;

                    String szSymbol = data_1.getString("symbol");
                    String szPrice = "";
                    if (data_1.has("regularMarketPrice")) {
                        JSONObject jspr = (JSONObject) data_1.get("regularMarketPrice");
                        szPrice = jspr.getString("fmt");
                    }
                    String szChange = ""; double uiChange = 0;
                    if (data_1.has("regularMarketChange")) {
                        JSONObject jschg = (JSONObject) data_1.get("regularMarketChange");
                        // getDouble parses the fmt text as a number, which is then reformatted to
                        // two decimals, e.g. fmt "-1.5" gives uiChange -1.5 and "-1.50". Text that
                        // does not parse throws, and the whole parse returns 8.
                        szChange = jschg.getString("fmt"); uiChange = jschg.getDouble("fmt");
                        szChange = String.format("%.2f", uiChange);
                    }
                    String szChangePct = "";
                    if (data_1.has("regularMarketChangePercent")) {
                        JSONObject jschgp = (JSONObject) data_1.get("regularMarketChangePercent");
                        // The percent sign is stripped, so "1.25%" is stored as "1.25".
                        szChangePct = jschgp.getString("fmt").replace("%", "");
                    }
                    String szMarketTime = "";
                    if (data_1.has("regularMarketTime")) {
                        JSONObject jsmt = (JSONObject) data_1.get("regularMarketTime");
                        szMarketTime = jsmt.getString("fmt");
                    }
                    // Adds a plus sign only for a positive change that does not round to zero,
                    // e.g. 0.3 becomes "+0.30", while 0.004 formats to "0.00" and stays unsigned.
                    if (szChange.length() > 1 && !szChange.startsWith("-") && !"0.00".equals(szChange)
                            && uiChange > 0) { szChange = "+" + szChange; }

                    String[][] chartFields = QuoteConstants.chartFieldNames;
                    // Keys are the row index, an underscore and the first column of a
                    // chartFieldNames row, e.g. "0_" plus row 0's name. Slot 1 is always stored as
                    // an empty string.
                    data.putString(i + "_" + chartFields[0][0], szSymbol);
                    data.putString(i + "_" + chartFields[1][0], "");
                    data.putString(i + "_" + chartFields[2][0], szPrice);
                    data.putString(i + "_" + chartFields[3][0], szChange);
                    data.putString(i + "_" + chartFields[4][0], szChangePct);
                    data.putString(i + "_" + chartFields[5][0], szMarketTime);
                }
            }
            // StockSize is the length of the result array, which callers can use to iterate the
            // indexed keys.
            data.putInt("StockSize", nResultCount);
            return 4;
        } catch (Exception e) {
            // Any JSON or cast error, at any point, maps to result code 8.
            return 8;
        }
    }

    // 解析单股票详情 JSON
    private int parseSingleQuote(String content, Bundle data) {
        try {
            JSONObject jsonContent   = new JSONObject(content);
            JSONObject jsonQuoteRoot = (JSONObject) jsonContent.get("quoteResponse");
            if (jsonQuoteRoot == null) return 8;

            JSONArray result1 = (JSONArray) jsonQuoteRoot.get("result");
            int nResultCount1 = result1.length();
            if (nResultCount1 <= 0) return 8;

            // Only the first result entry is read; later entries are ignored.
            JSONObject data1 = (JSONObject) result1.get(0);
            if (data1 == null) return 8;
            if (!data1.has("symbol")) return 8;

            String szSymbol = data1.getString("symbol");

            // "N/A" marks a missing field here and is turned into an empty string when stored.
            String szPrice = "N/A";
            if (data1.has("regularMarketPrice")) {
                szPrice = ((JSONObject) data1.get("regularMarketPrice")).getString("fmt");
            }
            String szChange      = "N/A";
            String szChangePct   = "N/A";
            double uiChange      = 0;
            if (data1.has("regularMarketChange")) {
                JSONObject jschg = (JSONObject) data1.get("regularMarketChange");
                szChange = jschg.getString("fmt");
                uiChange = jschg.getDouble("fmt");
                szChange = String.format("%.2f", uiChange);
            }
            if (data1.has("regularMarketChangePercent")) {
                JSONObject jschgp = (JSONObject) data1.get("regularMarketChangePercent");
                szChangePct = jschgp.getString("fmt").replace("%", "");
            }
            String szMarketTime = "N/A";
            if (data1.has("regularMarketTime")) {
                szMarketTime = ((JSONObject) data1.get("regularMarketTime")).getString("fmt");
            }
            String szDayOpen = "N/A";
            if (data1.has("regularMarketOpen")) {
                szDayOpen = ((JSONObject) data1.get("regularMarketOpen")).getString("fmt");
            }
            String szDayClose = "N/A";
            if (data1.has("regularMarketPreviousClose")) {
                szDayClose = ((JSONObject) data1.get("regularMarketPreviousClose")).getString("fmt");
            }
            String szVolume = "N/A";
            if (data1.has("regularMarketVolume")) {
                // Volume is read from longFmt instead of fmt, unlike the other fields.
                szVolume = ((JSONObject) data1.get("regularMarketVolume")).getString("longFmt");
            }
            String szDayHigh = "N/A";
            if (data1.has("regularMarketDayHigh")) {
                szDayHigh = ((JSONObject) data1.get("regularMarketDayHigh")).getString("fmt");
            }
            String szDayLow = "N/A";
            if (data1.has("regularMarketDayLow")) {
                szDayLow = ((JSONObject) data1.get("regularMarketDayLow")).getString("fmt");
            }
            String sz52WeekHigh = "N/A";
            if (data1.has("fiftyTwoWeekHigh")) {
                sz52WeekHigh = ((JSONObject) data1.get("fiftyTwoWeekHigh")).getString("fmt");
            }
            String sz52WeekLow = "N/A";
            if (data1.has("fiftyTwoWeekLow")) {
                sz52WeekLow = ((JSONObject) data1.get("fiftyTwoWeekLow")).getString("fmt");
            }
            String szEPS = "N/A";
            if (data1.has("epsTrailingTwelveMonths")) {
                szEPS = ((JSONObject) data1.get("epsTrailingTwelveMonths")).getString("fmt");
            }
            String szPE = "N/A";
            if (data1.has("trailingPE")) {
                szPE = ((JSONObject) data1.get("trailingPE")).getString("fmt");
            }
            String szMarketCap = "N/A";
            if (data1.has("marketCap")) {
                szMarketCap = ((JSONObject) data1.get("marketCap")).getString("fmt");
            }
            String szBeta = "N/A";
            if (data1.has("beta")) {
                szBeta = ((JSONObject) data1.get("beta")).getString("fmt");
            }

            // Same sign rule as the list parser, except that a missing change ("N/A") is never
            // prefixed.
            if (szChange.length() > 1 && !szChange.startsWith("-") && !"0.00".equals(szChange)
                    && !szChange.equals("N/A") && uiChange > 0) {
                szChange = "+" + szChange;
            }

            // Every key is "1_" plus the first column of the summaryFieldNames row at the given
            // index constant; each value is paired with the constant shown on its line.
            String[][] summaryFields = QuoteConstants.summaryFieldNames;
            data.putString("1_" + summaryFields[QuoteConstants.symbolIndex][0],  szSymbol);
            data.putString("1_" + summaryFields[QuoteConstants.lastIndex][0],    "N/A".equals(szPrice) ? "" : szPrice);
            data.putString("1_" + summaryFields[QuoteConstants.changeIndex][0],  "N/A".equals(szChange) ? "" : szChange);
            data.putString("1_" + summaryFields[QuoteConstants.changePctIndex][0], "N/A".equals(szChangePct) ? "" : szChangePct);
            data.putString("1_" + summaryFields[QuoteConstants.highIndex][0],    "N/A".equals(szVolume) ? "" : szVolume);
            data.putString("1_" + summaryFields[QuoteConstants.lowIndex][0],     "N/A".equals(szDayOpen) ? "" : szDayOpen);
            data.putString("1_" + summaryFields[QuoteConstants.timeIndex][0],    "N/A".equals(szDayHigh)  ? "" : szDayHigh);
            data.putString("1_" + summaryFields[QuoteConstants.volumeIndex][0],  "N/A".equals(szDayLow) ? "" : szDayLow);
            data.putString("1_" + summaryFields[QuoteConstants.openIndex][0],    "N/A".equals(sz52WeekHigh) ? "" : sz52WeekHigh);
            data.putString("1_" + summaryFields[QuoteConstants.high52Index][0],  "N/A".equals(sz52WeekLow) ? "" : sz52WeekLow);
            data.putString("1_" + summaryFields[QuoteConstants.peIndex][0],      "N/A".equals(szPE) ? "" : szPE);
            data.putString("1_" + summaryFields[QuoteConstants.low52Index][0],   "N/A".equals(szEPS) ? "" : szEPS);
            data.putString("1_" + summaryFields[QuoteConstants.epsIndex][0],     "N/A".equals(szMarketTime) ? "" : szMarketTime);
            data.putString("1_" + summaryFields[QuoteConstants.sharesIndex][0],  "N/A".equals(szMarketCap) ? "" : szMarketCap);
            data.putString("1_" + summaryFields[QuoteConstants.nameIndex][0],    "N/A".equals(szBeta) ? "" : szBeta);
            data.putString("1_" + summaryFields[QuoteConstants.exchangeIndex][0],"N/A".equals(szDayClose) ? "" : szDayClose);
            return 4;
        } catch (Exception e) {
            return 8;
        }
    }

    /**
     * Sends what=5 with no data to signal a network-level failure.
     */
    private void notifyFailure() {
        Message msg = new Message();
        msg.what = 5;
        handler.sendMessage(msg);
    }

    private void fetchQuote() {
        Bundle hqData = new Bundle();
        String szResponse = "";

        boolean bFail = false;
        int YaOKFlag = 0;

        // Host number 1 or 2, chosen independently of the one fetchCrumb picks.
        int lnNum = (int)(Math.random() * 2 + 1);

        URL url = null;
        HttpURLConnection lpYa = null;

        // 重置 CookieManager，确保每次请求重新获取 cookie
        CookieHandler.setDefault(null);
        // A new ACCEPT_ALL CookieManager is installed as the JVM-wide default, so cookies from the
        // home page are sent automatically on the getcrumb and quote requests that follow.
        CookieManager cm = new CookieManager();
        cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cm);

        // 请求 yahooHomeUrl 页面，从中解析 crumb
        String szCSRF = "";
        try {
            // The home page must be requested first: it supplies the cookies, and its HTML may
            // hold the crumb.
            url = new URL(QuoteConstants.yahooHomeUrl);
            lpYa = (HttpURLConnection) url.openConnection();
            lpYa.setConnectTimeout(12000);
            lpYa.setReadTimeout(12000);
            lpYa.setRequestProperty("Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");
            lpYa.setRequestProperty("User-Agent", QuoteConstants.userAgent);
            if (lpYa.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(lpYa.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // A trimmed line such as "crumb":"abc", splits on ':' into two parts, and the
                    // second part loses its quotes and comma to give abc. A line with more than
                    // one colon is skipped.
                    if (line.startsWith("\"crumb\"")) {
                        String[] crumbParts = line.split(":");
                        if (crumbParts.length == 2) { szCSRF = crumbParts[1]; break; }
                    }
                }
                szCSRF = szCSRF.replace("\"", "");
                szCSRF = szCSRF.replace(",", "");
                szCSRF = szCSRF.trim();
                reader.close();
            }
        } catch (Exception e) {
            Log.d("YaConnection", "janedoe me=" + e);
            bFail = true;
        } finally {
            if (lpYa != null) lpYa.disconnect();
        }
        // Only an exception aborts here. A non-200 home page just leaves szCSRF empty, and the
        // flow continues with the getcrumb result.
        if (bFail) {
            cm.getCookieStore().removeAll();
            CookieHandler.setDefault(null);
            notifyFailure();
            return;
        }

        bFail = false;
        url = null;
        lpYa = null;
        try {
            // 使用 getcrumb API 获取 crumb
            String szCrumb = fetchCrumb();

            // 页面未解析出 crumb 时，改用 getcrumb 接口返回的 crumb
            String szUseCrumb = szCSRF.equals("") ? szCrumb : szCSRF;
            String urlYahoo = String.format(urlTemplate, lnNum, szUseCrumb);
            url = new URL(urlYahoo);
            lpYa = (HttpURLConnection) url.openConnection();
            lpYa.setConnectTimeout(12000);
            lpYa.setReadTimeout(12000);
            lpYa.setRequestProperty("User-Agent", QuoteConstants.userAgent); //set user-agent

            // A non-200 quote response sets flag 5 instead of 6; it is reported as failure later,
            // after cookie cleanup.
            if (lpYa.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(lpYa.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                szResponse = sb.toString();
                YaOKFlag = 6;
            } else {
                YaOKFlag = 5;
            }
        } catch (Exception e) {
            // After an exception, bFail makes the method send what=5 and return right after
            // cleanup.
            Log.d("YaConnection", "janedoe me2=" + e);
            bFail = true;
            YaOKFlag = 5;
        } finally {
            if (lpYa != null) lpYa.disconnect();
        }

        // Cookies are cleared and the default handler removed on every path that reaches here,
        // before any message is sent.
        cm.getCookieStore().removeAll();
        CookieHandler.setDefault(null);
        if (bFail) {
            notifyFailure();
            return;
        }

        Message msgObj2 = new Message();

        if (YaOKFlag == 6) {
            // QueryType is echoed back so the receiver can tell which query this reply answers.
            hqData.putInt("QueryType", queryType);
            int nParseResult;

            // listQuoteMode selects the list parser. Every other mode parses only the first result as
            // a single quote.
            if(requestMode == QuoteConstants.listQuoteMode) {
                nParseResult = parseMultiQuote(szResponse, hqData);
            } else {
                nParseResult = parseSingleQuote(szResponse, hqData);
            }

            if (nParseResult == 3) {
                msgObj2.what = 3;
            } else if (nParseResult == 8) {
                // A parse failure is reported as what=8 with no data attached.
                msgObj2.what = 8;
            } else {
                // Success is sent as what=1, carrying the filled bundle.
                msgObj2.what = 1;
                msgObj2.setData(hqData);
            }
        } else {
            // An HTTP status other than 200 is reported as what=5.
            msgObj2.what = 5;
        }

        handler.sendMessage(msgObj2);
    }

    @Override
    public void run() {
        // Each started instance performs exactly one fetch and sends one message.
        fetchQuote();
    }




}
