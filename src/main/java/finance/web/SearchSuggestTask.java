/*
 * Fetches search suggestions for a keyword on a background thread and posts them to a Handler. The
 * constructor URL-encodes the keyword into the request URL. run reads the whole reply and passes
 * it to parseSuggestions, which filters entries by exchange through isKnownStock. It then sends
 * one Message carrying the result code and the Bundle: 1 on success, 8 on a parse failure, or 5 if
 * an IOException is thrown first.
 */
package finance.web;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import stock.StockConstants;

public class SearchSuggestTask extends Thread {
	private final String tag = "GooSearch";
	private String urlPrefix = "https://www.google.com.au/complete/search?client=finance-immersive&hl=en&gs_rn=64&gs_ri=finance-immersive&pq=finance&cp=8&gs_id=4&xhr=t&q=";
	private String url;
	private Handler handler;
	
	public SearchSuggestTask(Handler uiHandler, String keyword){
	    	this.handler = uiHandler;
	    	try{
	    		keyword = URLEncoder.encode(keyword, "UTF-8");
	    	} catch(Exception e){
	    		// keep the keyword unencoded
	    	}
	    	url = urlPrefix + keyword;
    }	
	
    /**
     * Expects a JSON array whose element 1 lists the suggestions. An entry is kept only if it is a
     * 4-item array whose item 3 is an object with an "m" key and at least 7 members, and its
     * exchange passes isKnownStock. Kept entries are numbered densely by stock_num: if entries 0
     * and 2 pass and entry 1 fails, the keys are 0_ and 1_ and StockSize is 2.
     */
    public int parseSuggestions(String json_string, Bundle stockBundle){
    	int stock_num = 0;
    	try{
        	JSONArray json_obj=new JSONArray(json_string);
        	if (json_obj.length() ==0){
        		stockBundle.putInt("StockSize", 0);
        		return 8;
        	}
        	JSONArray suggestArr = (JSONArray)json_obj.get(1);
        	int suggest_num = suggestArr.length();
        	// a malformed entry drops the whole result
        	for (int i =0; i< suggest_num; i++){
    			JSONArray type =  (JSONArray) suggestArr.get(i);
    			if (type.length() != 4)
    				continue;
    			JSONObject stockInfo =  (JSONObject) type.get(3);
    			if (!stockInfo.has("m") || stockInfo.length() < 7)
        			continue;
        		
    			String idx = stock_num +"";
    			// exchDisp and x both read the "x" member, so _x and _exchDisp always hold the
    			// same string.
    			String exchDisp = stockInfo.getString("x");
    			String stockT = stockInfo.getString("t");
    			String x = stockInfo.getString("x");
    			String nq = stockInfo.getString("c");
    			String stockKey  = stockInfo.getString("m");
    			if (isKnownStock(x)){
    				stockBundle.putString(idx + "_t", stockT);
    				stockBundle.putString(idx + "_x", exchDisp);
    				stockBundle.putString(idx + "_nq", nq);
    				stockBundle.putString(idx +  "_exchDisp", exchDisp);
    				stockBundle.putString(idx + "_id", stockKey);
    				stock_num++;
    			}
        	}
        	stockBundle.putInt("StockSize", stock_num);
        }catch (Exception e) {
        	stockBundle.putInt("StockSize", 0);
        	return 8;
        }  
    	return 1;
    }
    
    /**
     * In debug mode every exchange passes. Otherwise exch must equal one of
     * StockConstants.supportedExchanges exactly, with case counting.
     */
    public boolean isKnownStock(String exch){
    	if (StockConstants.debugMode)
    		return true;
    	for (int i=0; i< StockConstants.supportedExchanges.length; i++)
    		if (StockConstants.supportedExchanges[i].equals(exch))
    			return true;
    	return false;
    }
    
    @Override
    public void run(){
    	Message msg = new Message(); 
   		int result = 5;
   		String rtnValue= "";
   		Bundle stockBundle = new Bundle();
   		BufferedReader reader = null;
   		  try {  
   	        	URLConnection con = new URL(url).openConnection();
   	        	con.setConnectTimeout(30000);
   	        	con.setReadTimeout(30000);
   	        	
   	        	reader =new BufferedReader(new InputStreamReader(con.getInputStream()));
   	        	StringBuilder buffer = new StringBuilder();
  				String line ="";
  				while ((line = reader.readLine()) != null) {
  					buffer.append(line);
  	        	} 
  				rtnValue = buffer.toString();
  				result = parseSuggestions(rtnValue,stockBundle);
   	        }catch(IOException e){
   	        	// reported as a network error
   	        }finally{
   	        	try { if (reader != null) reader.close(); } catch(IOException e){}
   	        }
   		  
	    msg.what = result;
	    // The Bundle is attached even on failure, when it is empty after an IOException or holds
	    // only StockSize 0 after a parse failure.
	    msg.setData(stockBundle);
	    handler.sendMessage(msg);
    }
}
