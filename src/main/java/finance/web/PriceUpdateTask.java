/*
 * Fetches price updates for a list of stock ids on a background thread, parses the JSON reply into
 * a flat Bundle and posts the outcome to a Handler. The constructor builds the request URL from
 * the id string. run performs the request, removes the ")]}'" marker, calls parsePriceUpdate and
 * sends exactly one Message. Its what is 5 when the connection or read fails, 8 when parsing
 * fails, and otherwise 1 with the Bundle attached.
 */
package finance.web;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceUpdateTask extends Thread {
	private final String tag = "GooConnetion";
	private String urlPrefix = "https://www.google.com.au/async/finance_wholepage_price_updates?dcr=0&yv=2&dfsl=1&async=mids:";
	private String urlSuffix = ",currencies:,_fmt:jspb";
	private String url;
	private int queryType; 
	private Handler handler;
	
	public PriceUpdateTask(Handler uiHandler, String stockString){
	    	this.handler = uiHandler;
	    	url = urlPrefix + stockString  + urlSuffix;
    }	
	
    /**
     * Returns 8 if the reply is not valid JSON or does not have the expected nested-array shape,
     * and 4 otherwise, including when the "PriceUpdate" key is absent. Entries are keyed by their
     * position i, so a skipped entry leaves a gap: if entry 1 has only two items, the keys run 0_
     * then 2_ while StockSize is still 3.
     */
    private int parsePriceUpdate(String json_string, Bundle stockBundle){
    	try{
        	JSONObject json_obj=new JSONObject(json_string);
        	if (!json_obj.has("PriceUpdate"))
        		return 4;
        	
        	JSONArray json_stocks= (JSONArray) json_obj.get("PriceUpdate");
        	json_stocks = (JSONArray) json_stocks.get(0);
        	int stockNum = json_stocks.length();
        	stockBundle.putInt("StockSize", stockNum);
        	
        	for (int i =0; i< stockNum; i++){
        		try{
	    			JSONArray stock = (JSONArray) json_stocks.get(i);
	    			if (stock.length() != 3) 
	    				continue;
	    			JSONArray data = (JSONArray) stock.get(0);
	    			JSONArray meta =  (JSONArray) stock.get(2);
	    			
	    			// Element 17 of the first array holds the values, and its indexes 2, 3, 5, 6
	    			// and 10 fill the _t, _l, _c, _cp and _lt keys.
	    			JSONArray stockDataValue = (JSONArray) data.get(17);
	        		String idx = i +"";
	    			String stockKey = (String) meta.get(0);
	    			String stockName = (String) stockDataValue.get(1);
	    			String stockT = (String) stockDataValue.get(2);
	    			String stockl = (String) stockDataValue.get(3);
	    			String stockc = (String) stockDataValue.get(5);
	    			String stockcid = (String) stockDataValue.get(6);
	    			String stocklt = (String) stockDataValue.get(10);
	    			stocklt = stocklt.replace("[", "").replace("]", "");
	    			stockBundle.putString(idx + "_id", stockKey);
					stockBundle.putString(idx + "_t", stockT);
	    			stockBundle.putString(idx + "_l", stockl);
	    			stockBundle.putString(idx + "_c", stockc);
	    			stockBundle.putString(idx + "_cp", stockcid);
	    			stockBundle.putString(idx + "_lt", stocklt);
    			}catch(Exception e){
    				//jump to the next one, don't panic
    			}
        	}
        }catch (Exception e) {
        	
        	return 8;
        }  
    	return 4;
    }
    
    public void run(){
    	Message msg = new Message(); 
   		// 5 is left in place if opening or reading the connection throws, and 6 marks a complete
   		// read.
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
  				result = 6;
   	        }catch(Exception e){
   	        	// reported below as a network error
   	        }finally{
   	        	try { if (reader != null) reader.close(); } catch(Exception e){}
   	        }
   		
	    if (result == 6){
	    	stockBundle.putInt("QueryType", queryType);
	    	String rtnValueClean= rtnValue.replace(")]}'", "");
	    	result = parsePriceUpdate(rtnValueClean,stockBundle);
	    	if (result == 3){
		   		msg.what = result;
		    }else if (result == 8){
		    	msg.what = result;
		    }else{
			   	// parsePriceUpdate only ever returns 4 or 8, so every result that is not 8 reaches
			   	// this branch and is reported as 1 with the Bundle.
			   	msg.what = 1;
			   	msg.setData(stockBundle);
		    }
	    }else{
	    	//network error
	    	msg.what = result;
	    }
		 handler.sendMessage(msg);
    }
}
