/*
 * Lets the user choose a new base currency from the stored exchange-rate items. setupList builds
 * one map per stored code, holding the code and its localized country name, marks the current base
 * as selected, and binds the maps to a CurrencyAdapter. Tapping a row closes the screen with
 * RESULT_OK and the tapped index as the "position" extra, which the caller uses to index the same
 * stored item array.
 */
package com.lorrilix.yourstock.goo.currency;

import finance.symbol.ToolbarHelper;
import stock.StockPrefs;
import currency.CurrencyAdapter;
import currency.CurrencyCodes;
import com.lorrilix.yourstock.goo.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class xBaseCurrencyActivity extends AppCompatActivity {

	public xBaseCurrencyActivity() {
	}

	private List currencies;
	private StockPrefs dataStore;
	private ListView listView;
	private CurrencyAdapter adapter;
	private int displayMode;

	/**
	 * CurrencyCodes.codes and countryNameIds must be parallel arrays. The scan keeps the last
	 * match's string id and yields an empty string for an unknown code.
	 */
	private String countryFor(String code) {

		int country = -1;
		int itemCount = CurrencyCodes.codes.length;

		for (int i = 0; i < itemCount; i++) {
			if (code.equals(CurrencyCodes.codes[i])) {
				country = CurrencyCodes.countryNameIds[i];
			}
		}

		if (country!=-1) {
			return getLabel(country);
		} else {
			return "";
		}
	}

	private void setupList() {
		currencies = new ArrayList();

		String selectedCurrency;
		String items[];

		items = dataStore.getErItems();
		selectedCurrency = dataStore.getErCurrency();

		listView = (ListView) findViewById(R.id.listCurrency);
		Map item;

		// Stays 0 when the stored base is not among the items, so in that case the first row is
		// the one marked selected.
		int selected = 0;
		String currency;
		for (int i = 0, size = items.length; i < size; i++) {
			item = new HashMap();
			currency = items[i];
			if (selectedCurrency.equals(currency)) {
				selected = i;
			}

			item.put("tvName", currency);
			item.put("tvCountry", countryFor(items[i]));
			currencies.add(item);
		}

		adapter = new CurrencyAdapter(this, currencies,
				R.layout.currency_list_item,
				new String[] { "tvName",
						"tvRate" },
				new int[] { R.id.tvName, R.id.tvRate }, displayMode, selected);

		listView.setAdapter(adapter);
		listView.setSelection(selected);
		return;
	}

	private void setupClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView adapterview, View view, int i,
					long l) {
				int position = i;

				// Highlights the tapped row before the screen closes.
				view.setBackgroundColor(-2005404929);

				Intent finishIntent = new Intent();

				// The caller reads getErItems()[position], so the stored item order must not
				// change while this screen is open.
				finishIntent.putExtra("position", position);

				setResult(RESULT_OK, finishIntent);

				finish();
			}
		});

	}

	public String getLabel(int resId) {
		return getString(resId);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency_list_layout);

		ToolbarHelper.setupToolbar(this, R.id.layout_currencyHeader);

		dataStore = new StockPrefs(this);
		// displayMode is read before setupList runs, because setupList passes it to the adapter.
		displayMode = dataStore.getDefaultMode();
		setupList();
		setupClickListener();
	}

}
