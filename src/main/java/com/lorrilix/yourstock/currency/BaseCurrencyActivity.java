/*
 * Lets the user pick a base currency from the saved list and returns the choice to the caller.
 * onCreate reads the theme, inflates the day or night layout, and builds one row per saved code
 * with its country name, marking and scrolling to the current base. A tap tints the row, returns
 * its position with RESULT_OK and finishes. That position indexes prefs.getCurrencyCodes(), so the
 * caller must read the same list.
 */
package com.lorrilix.yourstock.currency;

import currency.CurrencyAdapter;
import currency.CurrencyCodes;
import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.ToolbarHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseCurrencyActivity extends AppCompatActivity {
	public String getCountryLabel(int id) {
		return getString(id);
	}
	
	/**
	 * Searches CurrencyCodes.codes linearly, using countryNameIds as the parallel array. The loop
	 * doesn't break, so a duplicated code takes its last match. An unknown code gives an empty
	 * string.
	 */
	private String getCountryName(String code) {
		String name = "";
		int nameId = -1;
		
		for(int i = 0 , j = CurrencyCodes.codes.length; i < j; i++) {
			if(code.equals(CurrencyCodes.codes[i])) {
				nameId = CurrencyCodes.countryNameIds[i];
			}
		}

		if(nameId != -1) {
			name = getCountryLabel(nameId);
		}

		return name;
	}
	
	private void populateList() {
		items = new ArrayList();
		Map map;
		int position = 0;

		String[] codes = prefs.getCurrencyCodes();
		String baseCode = prefs.getBaseCurrency();
		listView = (ListView)findViewById(R.id.lv_simple);

		// position stays 0 when no code equals the base, so the first row is marked in that case.
		for(int i = 0, j = codes.length; i < j; i++) {
			map = new HashMap();
			String code = codes[i];
			if(baseCode.equals(code)) {
				position = i;
			}
			
			map.put("tvName", codes[i]);
			map.put("tvCountry", getCountryName(codes[i]));
			items.add(map);
		}

		adapter = new CurrencyAdapter(this ,
				items ,
				R.layout.list_currency_item ,
				new String[] {"tvName", "tvRate"},
				new int[] {R.id.tvCurrency, R.id.tvRate},
				theme,
				position);

		listView.setAdapter(adapter);
		listView.setSelection(position);
	}

	private void setupClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView adapter, View view, int pos, long id) {
            	if(theme == QuoteConstants.themeLight) {
            		view.setBackgroundColor(0xFF81DAF5);
            	}
            	else {
            		view.setBackgroundColor(0xFF04B4AE);
            	}
            	
            	Intent intent = new Intent();
            	intent.putExtra("position", pos);
            	setResult(RESULT_OK , intent);
				finish();
            }
        });
	}
	
	private AppPrefs prefs;
	private CurrencyAdapter adapter;
	private List items;
	private int theme;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedBundleInstance) {
		super.onCreate(savedBundleInstance);

		prefs = new AppPrefs(this);
		theme = prefs.getThemeMode();

		if(theme == QuoteConstants.themeLight) {
			setContentView(R.layout.currency_day);
		}
		else {
			setContentView(R.layout.currency_night);
		}

		ToolbarHelper.setupToolbar(this, R.id.main_layout);

		populateList();
		setupClickListener();
	}
}
