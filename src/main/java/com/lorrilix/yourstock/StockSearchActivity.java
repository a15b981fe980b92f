/*
 * Lets the user search for a stock symbol and add one result to the saved list of the page named
 * by the launching intent's "page" extra. onClick checks and URL-encodes the query, shows a
 * progress dialog and starts a SymbolSearchTask with a ResultHandler bound to the main looper.
 * That handler sends message 1 to loadResults and messages 5 and 8 to onSearchError. Results are
 * held in four parallel lists (number, name, type, exchange) and in the row maps shown by the
 * adapter, all indexed by the same position. Tapping a row appends it to the page's stored stock
 * string unless it is already there, then finishes with resultStockAdded.
 */
package com.lorrilix.yourstock;

import app.stock.adapter.StockListAdapter;
import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.SymbolSuffixStripper;
import finance.symbol.ToolbarHelper;
import app.quote.SymbolSearchTask;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StockSearchActivity extends AppCompatActivity implements View.OnClickListener{
	private final String TAG = "StockSearchActivity";
	private Button searchButton;
	private EditText searchInput;
	private ListView resultList;
	private StockSearchActivity.ResultHandler resultHandler;
	private StockListAdapter resultAdapter;
	/**
	 * setupAdapter creates this list and hands it to the adapter, so later code clears and refills
	 * it rather than replacing it; otherwise the adapter would keep showing a stale list.
	 */
	private List resultRows;

	/**
	 * Index j in each of these four lists refers to the same search result, and a list row's
	 * position indexes them directly, so all four must be filled and cleared together.
	 */
	private ArrayList stockNumbers;
	private ArrayList stockNames;
	private ArrayList stockTypes;
	private ArrayList stockExchanges;
	/**
	 * Set back to null only when a showing dialog is dismissed; while it is non-null, showProgress
	 * updates its message instead of opening another dialog.
	 */
	private ProgressDialog progressDialog;

	private AppPrefs settings;
	/**
	 * Key under which AppPrefs stores and checks this page's stocks; read from the intent in
	 * onCreate.
	 */
	private String pageName;

    /**
     * Theme mode from AppPrefs; it chooses the layout in onCreate and is passed to the adapter.
     */
    private int layoutStyle;

	// Bopomofo and punctuation symbols
	private String[] keyboardSymbols = {"ㄅ","ㄆ","ㄇ","ㄈ","ㄉ","ㄊ","ㄋ","ㄌ","ㄍ","ㄎ","ㄏ","ㄐ","ㄑ","ㄒ","ㄓ","ㄔ"
			,"ㄕ","ㄖ","ㄗ","ㄘ","ㄙ","ㄧ","ㄨ","ㄩ","ㄚ","ㄛ","ㄜ","ㄝ","ㄞ","ㄟ","ㄠ","ㄡ","ㄢ","ㄣ","ㄤ","ㄥ","ㄦ","~","!","@","#"
			,"$","^","&","*","(",")","=","|","{","}","'",":",";","/","[","?","%","+","，","、","；","：","！","？"
			,"-",".",",","。","…","（","）","”","“"};


	// Appends the entry "type;number;name;-;-@@" to the page's saved stocks
	private void saveStock(int index) {
		// The page's whole stored string is read, the new entry is appended, and the string is
		// written back. For example, type A, number B and name C append "A;B;C;-;-@@". The index
		// must be valid in all three lists; the click handler checks it against stockNumbers
		// first.
		StringBuilder builder = new StringBuilder();
		builder.append(this.settings.getStockData(pageName));
		builder.append((String)stockTypes.get(index));
		builder.append(";");
		builder.append((String)stockNumbers.get(index));
		builder.append(";");
		builder.append((String)stockNames.get(index));
		builder.append(";-;-@@");
		this.settings.saveStockData(pageName, builder.toString());
	}

	private void finishWithResult() {
		// After an add the caller sees resultStockAdded, while a back press returns RESULT_OK, so
		// the two exits can be told apart.
		setResult(QuoteConstants.resultStockAdded);
		finish(); 
	}

	
	/**
	 * Does nothing when no dialog is showing. Any exception thrown by dismiss is caught and
	 * ignored, so this can be called from both result paths and from onDestroy.
	 */
	private void dismissProgress() {
		try{
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
				progressDialog = null;
			}
		}catch (Exception ex){
		}
	}	
	/**
	 * Reads the result count from "StockSize", then each field from a key of the form
	 * "<index>_<field name>"; result 0's symbol, for instance, is at "0_" plus the symbol field
	 * name. All lists are cleared first, so old and new results never mix. A null name becomes "",
	 * and other names are converted from HTML to plain text.
	 */
	private void loadResults(Bundle bundle) {
		int i = bundle.getInt("StockSize");
		this.stockNumbers.clear();
		this.stockNames.clear();
		this.stockTypes.clear();
		this.stockExchanges.clear();
		this.resultRows.clear();
		for (int j = 0; j < i; j++) {
		  HashMap row = new HashMap();
		  String sn_short = bundle.getString(j + "_" + QuoteConstants.searchFieldNames[QuoteConstants.searchSymbolRow][0]);
		  String sn_full  = bundle.getString(j + "_" + QuoteConstants.searchFieldNames[QuoteConstants.nameFieldIndex][0]);
	      if (sn_full!= null)  sn_full = Html.fromHtml(sn_full).toString();
	      else sn_full = "";
		  String st = bundle.getString(j + "_" + QuoteConstants.searchFieldNames[QuoteConstants.searchTypeRow][0]);
		  String sx = bundle.getString(j + "_" + QuoteConstants.searchFieldNames[QuoteConstants.searchExchangeRow][0]);
		  stockNumbers.add(sn_short);
		  stockNames.add(sn_full);
		  stockTypes.add(st);
		  stockExchanges.add(sx);
		  // Only the displayed number has its exchange suffix stripped; stockNumbers keeps the
		  // full symbol, and that is what gets saved and checked for duplicates.
		  row.put("stock_number",             SymbolSuffixStripper.stripExchangeSuffix(sn_short, st));
		  row.put("stock_name",               sn_full);
		  row.put("stock_type",               st);
		  row.put("stock_exch_disp",          sx);
		  this.resultRows.add(row);
		}
		if (this.resultAdapter != null) {
			this.resultAdapter.notifyDataSetChanged();
		}
		// The progress dialog is closed before the no-match toast, so a search with a count of 0
		// still ends the wait.
		dismissProgress();

		if (i == 0) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getLocalizedString(R.string.no_record_matching),
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private void bindSearchInput() {
		this.searchInput = (EditText)findViewById(R.id.search_input);
	}

	/**
	 * Changing the mode both updates the input hint and stores the mode, and onClick reads the
	 * stored mode when it builds the next query.
	 */
	public RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch(checkedId){
			    case R.id.mode_australian:
					StockSearchActivity.this.searchInput.setHint(StockSearchActivity.this.getLocalizedString(R.string.hint_enter)+" "+StockSearchActivity.this.getLocalizedString(R.string.hint_au_code));
					StockSearchActivity.this.settings.setAustralianMode(true);
			    	break;
			    case R.id.mode_others:
					StockSearchActivity.this.searchInput.setHint(StockSearchActivity.this.getLocalizedString(R.string.hint_enter)+" "+StockSearchActivity.this.getLocalizedString(R.string.hint_other_code));
					StockSearchActivity.this.settings.setAustralianMode(false);
			    	break;
			}
		}
	};
	
	/**
	 * Needs searchInput to be bound first. The listener is attached before setChecked, so setting
	 * the initial button can also run it; that only writes the stored mode back unchanged.
	 */
	private void setupModeRadios() {
	  RadioGroup auAndOtherRadios = (RadioGroup)findViewById(R.id.modeRadiosGroup);
	  RadioButton auButton    = (RadioButton)auAndOtherRadios.findViewById(R.id.mode_australian);
	  RadioButton otherButton = (RadioButton)auAndOtherRadios.findViewById(R.id.mode_others);
	  auAndOtherRadios.setOnCheckedChangeListener(checkedChangeListener);
	  if(settings.isAustralianMode()){
	    this.searchInput.setHint(StockSearchActivity.this.getLocalizedString(R.string.hint_enter)+" "+StockSearchActivity.this.getLocalizedString(R.string.hint_au_code));
	    auButton.setChecked(true);
	  }else{
	    this.searchInput.setHint(StockSearchActivity.this.getLocalizedString(R.string.hint_enter)+" "+StockSearchActivity.this.getLocalizedString(R.string.hint_other_code));
	    otherButton.setChecked(true);
	  }
    }

	/**
	 * resultList and the four parallel lists must already exist. The key array and the id array
	 * are matched by position, so each row key fills the view at the same index.
	 */
	private void setupAdapter() {
		this.resultRows = new ArrayList();
		this.stockNumbers.clear();
		this.stockNames.clear();
		this.stockTypes.clear();
		this.stockExchanges.clear();
		this.resultAdapter = new StockListAdapter( this, 
				                                    this.resultRows, 
				                                    R.layout.stock_search_row, 
				                                    new String[] { "stock_number", "stock_name", "stock_type", "stock_exch_disp" }, 
			                                        new int[] { R.id.stock_number, R.id.stock_name, R.id.stock_type, R.id.stock_exch_disp },
			                                        layoutStyle);
		resultList.setAdapter(this.resultAdapter);
	}
	
	/**
	 * The position is checked against stockNumbers' size before any list is indexed. A stock
	 * already on the page shows an "exists" toast and leaves the screen open; a new one is saved,
	 * announced and returned to the caller.
	 */
	private void setupItemClick() {
		this.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				int size = StockSearchActivity.this.stockNumbers.size();
				if ((position >= 0) && (position < size)) {
					String stockNum = (String)stockNumbers.get(position);
					String strippedNum = SymbolSuffixStripper.stripExchangeSuffix(stockNum, (String)stockTypes.get(position));
					if (settings.hasStock(stockNum, pageName)){ 
						Toast toast = Toast.makeText(getApplicationContext(),
								strippedNum +" "+getLocalizedString(R.string.str_class_exist), 
								Toast.LENGTH_SHORT);
						toast.show();
					}else {
						saveStock(position);
						Toast toast = Toast.makeText(getApplicationContext(),
								strippedNum +" "+getLocalizedString(R.string.str_stock_added), 
								Toast.LENGTH_SHORT);
						toast.show();
						finishWithResult();
					}
				}
			}
		});
	}
	
	/**
	 * Opens a dialog only when none is held; otherwise it replaces the message of the current one.
	 */
	private void showProgress(String message) {
	    if(this.progressDialog == null){
    		this.progressDialog = ProgressDialog.show(this, null, message);
	    }else{
		    this.progressDialog.setMessage(message);
	    }
	}

	public String getLocalizedString(int stringId){
		return  getString(stringId);
	}

	
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}
	
	/**
	 * Clicks from any view but the search button are ignored. A trimmed empty query shows a toast
	 * and returns before any dialog opens or any task starts.
	 */
	public void onClick(View view) {
		if (view.getId() != R.id.search_button) return;

		String inputString = this.searchInput.getText().toString().trim();
		if (inputString.length() <= 0) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getLocalizedString(R.string.empty_stock_code),
                    Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		showProgress(getLocalizedString(R.string.seraching_stock));

		// Encoded (a space becomes %20) so the query can be placed inside the URL.
		inputString = Uri.encode(inputString);

		// In Australian mode the first Australian suffix is appended to the query
		if(QuoteConstants.trackAnalytics&& settings.isAustralianMode()) inputString += QuoteConstants.australianSuffixes[0];
		
		boolean adChecked = false;
	    if(QuoteConstants.showAds){
			CheckBox adCheckBox = (CheckBox)findViewById(R.id.adsCheckBox);
	        adChecked = adCheckBox.isChecked();
	    }
		// Yields 1 or 2. Math.random() is in [0,1), so 1 + r*2 is in [1,3); for example r = 0.7
		// gives 2.4, which truncates to 2.
		int dispIdx = (int)(1 + Math.random() * (2));
		// The template takes two arguments in order: the random index, then the encoded query.
		String queryUrl = String.format(QuoteConstants.searchUrlTemplate, new Object[] { Integer.valueOf(dispIdx), inputString });

		// The task reports through resultHandler. That handler runs on the main looper, so
		// loadResults and onSearchError update views on the UI thread.
		SymbolSearchTask searchTask = new SymbolSearchTask(resultHandler, queryUrl, adChecked);
		searchTask.start();		
	}
	
    /**
     * Order matters here: settings must exist before the layout is chosen, the lists and
     * resultList before setupAdapter, and searchInput before setupModeRadios. The launching intent
     * must carry extras with a "page" string.
     */
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.settings = new AppPrefs(this);
        layoutStyle = this.settings.getThemeMode();
		
		if( layoutStyle == QuoteConstants.themeLight ) 
			setContentView(R.layout.stock_search);
		else setContentView(R.layout.stock_search_kenko);
		ToolbarHelper.setupToolbar(this, R.id.toolbar);
		
	    Intent intent = getIntent();
	    pageName = intent.getExtras().getString("page");
	    settings = new AppPrefs(this);
		((TextView)findViewById(R.id.title)).setText(getString(R.string.add_stock)+"("+pageName+")");

		// The checkbox starts from the stored preference, and its click listener writes every
		// change back. onClick reads it only when QuoteConstants.showAds is set.
		CheckBox adCheckBox = (CheckBox)findViewById(R.id.adsCheckBox);
		adCheckBox.setChecked(settings.isAdsChecked());
		LinearLayout adsOptionLayout = (LinearLayout)findViewById(R.id.linear_ads_option);
		if( QuoteConstants.showAds ) adsOptionLayout.setVisibility(View.VISIBLE);
		else adsOptionLayout.setVisibility(View.GONE);
		
		this.resultList = (ListView)findViewById(R.id.resultListView);
		this.stockNumbers = new ArrayList();
		this.stockNames = new ArrayList();
		this.stockTypes = new ArrayList();
		this.stockExchanges = new ArrayList();
		this.resultHandler = new StockSearchActivity.ResultHandler();
		
		this.searchButton = ((Button)findViewById(R.id.search_button));
		this.searchButton.setOnClickListener(this);
		
		bindSearchInput();

	    // When trackAnalytics is off, the mode row is hidden and no mode listener is attached, and
	    // onClick never appends the Australian suffix.
	    if(QuoteConstants.trackAnalytics) setupModeRadios();
	    else ((LinearLayout)findViewById(R.id.linear_au_others_option)).setVisibility(View.GONE);
	    
		setupAdapter();
		setupItemClick();
	
		adCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox adsCB = (CheckBox)v;
				settings.setAdsChecked(adsCB.isChecked());
			}
		});
	}
	
	public void onDestroy(){
		super.onDestroy();
		// Closes any dialog still open when the activity goes away, then empties the lists; each
		// null check covers the case where onCreate did not create that list.
		dismissProgress();
		if(this.resultRows != null) this.resultRows.clear();
		if(stockNumbers != null) stockNumbers.clear();
		if(stockNames != null) stockNames.clear();
		if(stockTypes != null) stockTypes.clear();
		if(stockExchanges != null) stockExchanges.clear();
	}
	
	public void onPause(){
		super.onPause();
	}
	
	public void onResume(){
		super.onResume();
	}

	/**
	 * Results are cleared and the adapter is notified so the list shows empty after a failure.
	 * Only codes 5 and 8 have a toast; any other code just clears the list.
	 */
	public void onSearchError(int what) {
		dismissProgress();

		this.stockNumbers.clear();
		this.stockNames.clear();
		this.stockTypes.clear();
		this.stockExchanges.clear();
		this.resultRows.clear();

		if (what == 5) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getLocalizedString(R.string.search_failed),
                    Toast.LENGTH_SHORT);
			toast.show();
		} else if (what == 8) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getLocalizedString(R.string.try_other_preset),
                    Toast.LENGTH_SHORT);
			toast.show();
		}

	    if (this.resultAdapter != null) this.resultAdapter.notifyDataSetChanged(); 
	}
	
	
	/**
	 * Bound to the main looper so that its callbacks, which change views, run on the UI thread
	 * whatever thread posts to it. Any message code other than 1, 5 or 8 is ignored.
	 */
	public class ResultHandler extends Handler{
		public ResultHandler() {
			super(Looper.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ){
			    case 1:	
		    	     loadResults(msg.getData());
		    	     break;
			    case 5:	
			    case 8:
					onSearchError(msg.what);
					break;
			}
		}
	}
}
