/*
 * Downloads an HTML page on an AsyncTask background thread and pulls short text pieces out of it
 * by searching for fixed class markers. doInBackground keeps only the marked lines and collects
 * one set of pieces into its return value and another into the title field, setting hasCdp and
 * resultCode along the way. onPostExecute then runs on the UI thread, and deliverResult posts all
 * these values in one Message to the Handler.
 */
package finance.web;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class TitleFetchTask extends AsyncTask<String, Integer, String>{
	private final String tag = "GooPage";
	private int resultCode = 1;
	private Handler handler;
	private String title = "";
	private boolean hasCdp = false;
	public TitleFetchTask(final Context context, Handler handler){
		this.handler = handler;
		
    }	
    
	@Override
	protected String doInBackground(String... params) {
	    HttpURLConnection con = null;
	    String rtnValue="";
	    // resultCode stays 1 unless an exception occurs, in which case it becomes 5 and the
	    // returned text is emptied.
	    resultCode = 1;
	    try {
	        URL url = new URL(params[0]);
    		con = (HttpURLConnection) url.openConnection();
		    con.setConnectTimeout(30000);
	        con.setReadTimeout(30000);
	        BufferedReader reader =new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
	           	      
			String line ="";
			StringBuilder buffer = new StringBuilder();
			boolean inMainSection = false;
			// keep the title lines; stop at the first following line outside the section
			while ((line = reader.readLine()) != null) {
				if (inMainSection && !(line.contains("class=\"IPIeJ\"")))
					break;
				if (line.contains("class=\"mfs7Fc\" jscontroller")){
					inMainSection = true;
					buffer.append(line);
				}
			} 
			
			reader.close();
			rtnValue = buffer.toString();
			int conNum =0;
			int cdpStart = rtnValue.indexOf("class=\"P6K39c\"");
			String cdpData = "";
			while (cdpStart >0){
				// 14 is the length of the marker text, so the substring starts right after it.
				// Each piece is the text between the first ">" and the first "<" after that point.
				// For example, ">A &amp; B</span>" gives "A & B", which is appended as "A & B;".
				cdpStart = cdpStart + 14;
				String cdpRtnValue = rtnValue.substring(cdpStart);
				
				int cdpTempStart = cdpRtnValue.indexOf(">");
				int cdpTempEnd = cdpRtnValue.indexOf("<");
				if (cdpTempStart <0 || cdpTempEnd <0 || cdpTempStart > cdpTempEnd)
					break;
				
				String cdpTitle = cdpRtnValue.substring(cdpTempStart +1, cdpTempEnd);
				// Decodes HTML entities, e.g. "&amp;" becomes "&".
				cdpTitle =(Html.fromHtml(cdpTitle.trim())).toString();
				cdpData += cdpTitle + ";";
				hasCdp = true;
				conNum = cdpTempEnd+1;
				// The search resumes just past the "<" used above, so each marker is read only
				// once.
				rtnValue = cdpRtnValue.substring(conNum);
				cdpStart = rtnValue.indexOf("class=\"P6K39c\"");
			}
			
			//parse title
			rtnValue = buffer.toString();
			int titleStart = rtnValue.indexOf("class=\"mfs7Fc\" jscontroller");
			
			conNum = 0;
			while ( titleStart > 0 ){
				// 27 is the length of the title marker text. Pieces are extracted the same way as
				// above and joined into title, each followed by ";".
				String tempTitle = rtnValue.substring(titleStart+27);
				int tempStart = tempTitle.indexOf(">");
				int tempEnd = tempTitle.indexOf("<");
				if (tempStart <0 || tempEnd <0 || tempStart > tempEnd)
					break;
				String titleText = tempTitle.substring(tempStart+1, tempEnd);
				titleText =(Html.fromHtml(titleText.trim())).toString();
	    		title = title +titleText +";";
	    		conNum = tempEnd+1;
				tempTitle = tempTitle.substring(conNum);
				rtnValue = tempTitle;
			    titleStart = tempTitle.indexOf("class=\"mfs7Fc\" jscontroller");
	        }
			// Only the pieces from the first loop are returned; the title pieces travel through
			// the title field.
			rtnValue = cdpData;
   	  } catch(Exception e){
   		rtnValue = "";
   		resultCode = 5;
   	  }finally{
   		 if(con != null){
   			 con.disconnect();
   		 }
   	  }
	  return rtnValue;
	}
	
    /**
     * Packs hasCdp, the returned text and the title under fixed keys, then sends them with
     * resultCode as the message code.
     */
    protected void deliverResult(String rtnValue){
    	Bundle resultBundle = new Bundle();
    	resultBundle.putBoolean("hasCDP", hasCdp);
    	resultBundle.putString("rtnValue", rtnValue);
    	resultBundle.putString("rtnTitle", this.title);
    	
    	Message msg = new Message();
    	msg.what = resultCode;
    	msg.setData(resultBundle);
	   	handler.sendMessage(msg);
    }	
    
    @Override
	protected void onPostExecute(String rtnValue){
        deliverResult(rtnValue);
    }	
}
