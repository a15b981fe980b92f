/*
 * Fetches current quote prices for a list of currency rows on a background thread and writes them
 * straight into the rows' maps. doInBackground calls fetchRates, which loads a page under a fresh
 * cookie manager to find a "crumb" token, and calls fetchCrumb when the page gave none. It then
 * formats urls[0] with a random 1-or-2 value and the token, downloads the JSON, and parseQuotes
 * fills the parallel names and rates lists. Rows whose tvName equals a parsed name get their
 * tvRate replaced. status records success (1) or failure (2), and onPostExecute sends it to the
 * handler as Message.what.
 */
package com.lorrilix.yourstock.goo.currency;

import stock.StockConstants;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeRateTask  extends AsyncTask<String, Integer, List>{

	private final String tag = "ExchangeRateReader";
	/**
	 * Set to the number of parsed names before the matching loop runs.
	 */
	private int count;
	private List items;
	private Context context;
	private xExchangeRateActivity.UpdateHandler resultHandler;
	/**
	 * Parallel lists filled by parseQuotes: the price at index i of rates belongs to the name at
	 * index i of names.
	 */
	private ArrayList names = new ArrayList();
	private ArrayList rates = new ArrayList();
	/**
	 * 1 only after a 200 quote response was read and parsed; fetchRates sets it to 2 at the start,
	 * so every early exit reports failure.
	 */
	private int status = 1;


	public ExchangeRateTask(List items, Context context,
			xExchangeRateActivity.UpdateHandler handler) {
		count = 0;
		this.context = context;
		this.resultHandler = handler;
		this.items = items;
	}



	/**
	 * Returns the first line of a 200 response as the token, an empty string on another status or
	 * any exception, and null if a 200 body is empty, since readLine returns null at end of
	 * stream.
	 */
	private String fetchCrumb() {
		HttpURLConnection conn = null;
		String crumb = "";
		// Math.random() lies in [0,1), so 1 + r*2 lies in [1,3) and the cast yields 1 or 2; for
		// example r = 0.7 gives 2.4, which becomes 2.
		int hostNumber = (int)(1+Math.random()*(2-1+1));
		try {
			String urlString = "https://query" + hostNumber + ".finance.yahoo.com/v1/test/getcrumb";

			conn = (HttpURLConnection) (new URL(urlString)).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);

			conn.setRequestProperty("User-Agent",StockConstants.userAgent);

			if (conn.getResponseCode() == 200) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = rd.readLine();
				rd.close();
				crumb = line;
			}
		} catch (Exception e) {
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return crumb;
	}


	/**
	 * Expects quoteResponse.result to be an array of objects, each holding shortName and
	 * regularMarketPrice.raw. Any missing key or wrong type ends the loop quietly, and entries
	 * added before the failure stay in names and rates.
	 */
	private void parseQuotes(String responseData) {

		NumberFormat num;
		num = NumberFormat.getInstance();
		num.setMaximumFractionDigits(2);
		num.setMinimumFractionDigits(2);
		
		try {
			JSONObject root = new JSONObject(responseData);
			JSONObject quoteResp = (JSONObject) root.get("quoteResponse");
			JSONArray resultArray = (JSONArray) quoteResp.get("result");
			String shortName;
			String price;


			for (int i = 0, size = resultArray.length(); i < size; i++) {
				JSONObject obj = (JSONObject) resultArray.get(i);
				shortName = obj.getString("shortName");
				JSONObject regularMarketPrice = (JSONObject) obj.get("regularMarketPrice");
				// getString turns the numeric raw value into text, so rates holds strings that go
				// straight into tvRate.
				price = regularMarketPrice.getString("raw");
				names.add(shortName);
				rates.add(price);
			}

		} catch (Exception e) {
		}
	}



	protected List fetchRates(String... urls) {
		Boolean isScheme = false;

		status = 2;

		int model = (int) (1 + Math.random() * (2 - 1 + 1));

		String answer;
		HttpURLConnection con = null;

		CookieManager mgr;

		// Installs an accept-all CookieManager as the process-wide default, so cookies set by this
		// first page go out with the crumb and quote requests. It is cleared again before every
		// return that follows the requests.
		CookieHandler.setDefault(null);

		mgr = new CookieManager();
		mgr.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(mgr);

		try {
			con = (HttpURLConnection) (new URL(StockConstants.yahooUrl))
					.openConnection();

			con.setConnectTimeout(12000);
			con.setReadTimeout(12000);

			con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");
			con.setRequestProperty("User-Agent",StockConstants.userAgent);

			if (con.getResponseCode() == 200) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String newLine = "";
				String[] subs = null;
				answer = "";

				// Look for the "crumb" entry in the page
				while ((newLine = rd.readLine()) != null) {
					newLine = newLine.trim();
					// Expects a trimmed line such as "crumb":"abc", and splitting on ':' must give
					// exactly two parts, so a token that itself contains ':' is skipped.
					if (newLine.startsWith("\"crumb\"")) {
						subs = newLine.split(":");
						if (subs.length == 2) {
							answer = subs[1];
							break;
						}
					}
				}

				try {
					// Strips the quotes and the trailing comma, turning "abc", into abc.
					answer = answer.replace("\"","");
					answer = answer.replace(",", "");
					answer = answer.trim();
				} catch (Exception e) {
					isScheme = true;
					Log.d("YaConnection","jdoe me="+e);
				}

				rd.close();
			} else {
				answer = "";
			}
		} catch (Exception e) {
			answer = "";
			isScheme = true;
			Log.d("YaConnection","jdoe me="+e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		HttpURLConnection conn = null;

		String crumb;
		String fullUrl;

		// If the page request failed, the rows come back untouched with status 2, and the quote
		// request is never made.
		if (isScheme) {
			mgr.getCookieStore().removeAll();

			CookieHandler.setDefault(null);
			status = 2;
			return items;
		}

		try {
			crumb = fetchCrumb();

			// fetchCrumb runs in both cases, but its token is used only when the page held none.
			if (answer.equals("")) {
				answer = crumb;
			}

			// String.format fills the first placeholder of urls[0] with the random 1 or 2 and the
			// second with the token.
			fullUrl = String.format(urls[0], model,answer);

			conn = (HttpURLConnection) (new URL(fullUrl)).openConnection();

			conn.setConnectTimeout(12000);
			conn.setReadTimeout(12000);

			conn.setRequestProperty("User-Agent",StockConstants.userAgent);

			// For error statuses getInputStream throws, so the request ends in the catch below
			// with status 2.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;

			// Cleared so that only this response's quotes are matched against the rows.
			names.clear();
			rates.clear();

			if (conn.getResponseCode() == 200) {
				StringBuilder strbuf = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					strbuf.append(line);
				}
				rd.close();

				parseQuotes(strbuf.toString());

				status = 1;

			}
		} catch (Exception e) {
			status = 2;
			isScheme = true;
			Log.d("YaConnection","jdoe me2="+e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		mgr.getCookieStore().removeAll();
		CookieHandler.setDefault(null);

		if (isScheme) {
			status = 2;
			return items;
		}

		if (status == 1) {
			Map entry;
			String name;
			int size = items.size();
			int nameSize = names.size();
			String symbol;

			// For each parsed name, the inner loop finds the first row whose tvName is equal and
			// overwrites its tvRate. Rows that match no name keep the rate they already had.
			count = nameSize;

			for (int i = 0; i < count; i++) {
				for (int j = 0; j < size; j++) {
					entry = (Map) items.get(j);
					name = (String) entry.get("tvName");
					symbol = (String) names.get(i);
					if (name.equals(symbol)) {
						entry.put("tvRate", rates.get(i));
						break;
					} else {
						continue;
					}
				}
			}
		}

		return items;
	}

	/**
	 * Only status goes into the message; the list itself is not sent, because the rows were
	 * already changed in place.
	 */
	protected void sendResult(List result) {
		Message msg = new Message();

		if (status == 1) {
			msg.what = 1;
		} else {
			msg.what = 2;
		}

		resultHandler.sendMessage(msg);

	}

	protected List doInBackground(String... url) {
		List result;

		result = fetchRates(url);
		return result;
	}

	/**
	 * AsyncTask calls this on the main thread, and only when the task was not cancelled; a
	 * cancelled task gets onCancelled instead, so it sends no message.
	 */
	protected void onPostExecute(List result) {
		sendResult(result);
	}


}
