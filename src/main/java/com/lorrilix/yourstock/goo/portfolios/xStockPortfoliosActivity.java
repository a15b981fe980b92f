/*
 * Shows the user's stock holdings, fetches their quotes in the background and displays profit for
 * each stock and in total. Holdings live in StockPrefs as one string of records joined by "@@",
 * each with seven ";"-separated fields. refreshStockList parses that string into the parallel
 * arrays and stockList through reloadStocks, joins the ids with "|", and starts a PriceUpdateTask.
 * The task reports back through MessageHandler on the main thread, which fills rows via
 * applyQuoteResults or retries. Editing, deleting and returning from search each rewrite the whole
 * stored string and then call refreshStockList, so storage is always parsed again after a change.
 */
package com.lorrilix.yourstock.goo.portfolios;

import app.stock.StockListAdapter;
import ads.AdManager;
import finance.symbol.ToolbarHelper;
import finance.web.PriceUpdateTask;
import stock.StockConstants;
import stock.StockPrefs;

import com.lorrilix.yourstock.goo.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 보유주식 리스트를 보여 줍니다.
 */

public class xStockPortfoliosActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Filled by the delete dialog with keys made of the row index followed by the stock number,
	 * and emptied each time the dialog opens.
	 */
	private ArrayList pendingRemovalKeys;
	/**
	 * Keys of rows checked in the delete dialog, made of the row index followed by the stock id
	 * (row 2 with id X gives "2X"). deleteSelectedStocks leaves out every row whose key is in this
	 * list.
	 */
	private ArrayList pendingRemovalIds;
	protected CharSequence[] itemNames;                //현재 보유주식 종목명

	//버튼관련 변수들
	private Button refreshButton;
	private Button addButton;
	private Button deleteButton;

	private ListView listView;
	/**
	 * The parallel arrays below are indexed like stockList, so row i of the list belongs to entry
	 * i of each array. reloadStocks is their only loader from storage.
	 */
	private String[] stockIds;                    //종목아이디 배열
	private String[] exchanges;                //거래소 배열
	private String[] stockNumbers;                //종목번호 배열
	private String[] stockNames;                //종목이름 배열
	private float[] buyPrices;                    //매수가 배열
	private float[] currentPrices;                //현재가 배열
	private int[] quantities;                    //수량 배열

	private StockPrefs portfolioStore;            //보유주식 저장 관련변수
	private StockListAdapter adapter;            //보유주식 어뎁터
	private List stockList;                    //주식 리스트
	/**
	 * Set by showLoading and cleared by hideLoading; while true, the back key shows a warning
	 * instead of leaving.
	 */
	private boolean loading;                    //로딩 중 여부
	/**
	 * Counts failed quote messages. User actions reset it to 0; MessageHandler stops retrying once
	 * it reaches 5.
	 */
	private int retryCount;                        //재시도한 횟수
	/**
	 * Set by onDestroy so that MessageHandler does not start new retries after the activity has
	 * gone.
	 */
	private boolean destroyed;                    //액티비티 종료상태 처리
	private int themeMode;                        //간단모드, 고급모드

	//합계 표시 뷰
	private TextView totalProfitView;
	private TextView totalProfitPercentView;
	private TextView totalBuyValueView;
	private TextView totalCurrentValueView;

	//광고 관련변수
	private AdManager adManager;
	private Handler handler;                        //시세 수신 핸들러
	private String localeCode;                    //현지화 코드
	private NumberFormat numberFormat;            //숫자 포맷터
	/**
	 * Row tapped last; saveEditedStock replaces this row with the values typed in the popup.
	 */
	private int selectedIndex;                    //선택된 아이템
	private boolean adsEnabled = StockConstants.adsEnabled;
	private PopupWindow editPopup;

	/**
	 * Activity 생성자
	 */
	public xStockPortfoliosActivity() {
		super();
		// Every array gets exactly pageLimit slots; the loaders stop at pageLimit, so stored
		// records beyond it are never shown.
		stockIds = new String[StockConstants.pageLimit];
		exchanges = new String[StockConstants.pageLimit];
		stockNumbers = new String[StockConstants.pageLimit];
		stockNames = new String[StockConstants.pageLimit];
		buyPrices = new float[StockConstants.pageLimit];
		currentPrices = new float[StockConstants.pageLimit];
		quantities = new int[StockConstants.pageLimit];
		pendingRemovalKeys = new ArrayList();
		pendingRemovalIds = new ArrayList();
		loading = false;
		destroyed = false;
		retryCount = 0;
	}

	/**
	 * 버튼을 눌렀을 때 동작을 지정합니다.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRefresh) {
			// A manual refresh starts a fresh retry budget.
			retryCount = 0;
			refreshStockList();
		}
		else if (v.getId() == R.id.btnAdd) {
			// Adding is refused once the stored count reaches pageLimit, and the toast shows the
			// limit.
			if (portfolioStore.countPortfolios() >= StockConstants.pageLimit) {
				Toast.makeText(getApplicationContext(), getString(R.string.store_portfolios_notify) + " " + StockConstants.pageLimit, Toast.LENGTH_SHORT).show();
			}
			else {
				openSearch();
			}
		}
		else if (v.getId() == R.id.btnDel) {
			onDeleteClick();
		}
	}

	/**
	 * 백버튼을 눌렀을 때 동작을 지정합니다.
	 */
	@Override
	public void onBackPressed() {
		if (loading) {
			// A back press during a fetch only shows a message, so the activity cannot be left
			// while quotes are loading.
			showExitWarning();
			return;
		}

		setResult(StockConstants.resultBack);
		super.onBackPressed();
	}

	/**
	 * 액티비티를 생성합니다. 1. 테마모드를 정한다. 2. 화면을 생성한다. 3. 숫자 포맷 설정
	 * 4. 리스트와 버튼 설정 5. 화면 갱신 6. 광고 설정
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//테마모드
		portfolioStore = new StockPrefs(this);
		// Read before the adapter and the delete dialog are built, because both are styled from
		// this mode.
		themeMode = portfolioStore.getDefaultMode();

		//화면 생성
		setContentView(R.layout.portfolios);
		ToolbarHelper.setupToolbar(this, R.id.dtd_toolbar);

		//로케일 코드
		localeCode = portfolioStore.getLocale();

		//합계 표시 뷰
		totalProfitView = (TextView) findViewById(R.id.totalprofit);
		totalProfitPercentView = (TextView) findViewById(R.id.totalpercent);
		totalBuyValueView = (TextView) findViewById(R.id.totalbuy);
		totalCurrentValueView = (TextView) findViewById(R.id.totalsales);

		//숫자 포맷
		String[] localeParts = localeCode.split("-");
		// The locale code must contain a hyphen, such as "en-US"; if it has no second part,
		// localeParts[1] throws.
		Locale myLocale = new Locale(localeParts[0], localeParts[1]);
		numberFormat = NumberFormat.getNumberInstance(myLocale);
		// With at most two fraction digits, 1234.567 formats as "1,234.57" in an en-US locale;
		// grouping and decimal marks follow the locale.
		numberFormat.setMaximumFractionDigits(2);

		//리스트 뷰
		listView = (ListView) findViewById(R.id.list);

		//시세 수신 핸들러
		handler = new MessageHandler();
		// The handler and the adapter must exist before refreshStockList runs, because the refresh
		// posts to one and notifies the other.
		setupListAdapter();

		//버튼 설정
		refreshButton = (Button) findViewById(R.id.btnRefresh);
		refreshButton.setOnClickListener(this);

		//버튼 설정
		addButton = (Button) findViewById(R.id.btnAdd);
		addButton.setOnClickListener(this);

		//버튼 설정
		deleteButton = (Button) findViewById(R.id.btnDel);
		deleteButton.setOnClickListener(this);

		//아이탬 클릭 버튼을 설정합니다.
		setupItemClick();

		//화면을 갱신합니다.
		retryCount = 0;
		updateCountLabel();
		// The first refresh is what fills the parallel arrays; until then they hold only nulls and
		// zeros.
		refreshStockList();

		//광고를 초기화 합니다.
		if (adsEnabled) {
			adManager = new AdManager(this);
			adManager.load();
		}
	}

	/**
	 * 여기서는 Activity를 종료하면서 저장해 줍니다.
	 */
	@Override
	public void onDestroy() {
		destroyed = true;

		//광고 동기화
		if (adsEnabled) {
			if (adManager != null) {
				adManager.destroy();
			}
		}

		super.onDestroy();
		// Writes the arrays back to storage before the list is cleared; the current-price field is
		// always written empty.
		saveAllStocks();
		stockList.clear();

	}

	/**
	 * 여기서는 Activity가 정지될 때 처리합니다.
	 */
	@Override
	public void onPause() {
		//광고 동기화
		if (adsEnabled) {
			if (adManager != null) {
				adManager.pause();
			}
		}

		super.onPause();
	}

	/**
	 * 여기서는 Activity가 재기동될 때 처리합니다.
	 */
	@Override
	public void onResume() {
		destroyed = false;
		super.onResume();

		//광고 동기화
		if (adsEnabled) {
			if (adManager != null) {
				adManager.resume();
			}
		}
	}

	/**
	 * 기기의 언어에 맞는 텍스트를 반환합니다.
	 */
	public String getLocalizedText(int resId) {
		return getString(resId);
	}

	/**
	 * 시세 조회 스레드의 결과 메시지를 처리합니다.
	 */
	public class MessageHandler extends Handler {
		public MessageHandler() {
			// Bound to the main looper, so handleMessage runs on the UI thread and may touch views
			// even though the task sends from another thread.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Code 1 carries quotes in the Bundle; codes 3, 5 and 8 are handled alike as failures.
			switch (msg.what) {
				case 1:
					Bundle data = msg.getData();
					hideLoading();

					applyQuoteResults(data);
					break;
				case 3:
				case 5:
				case 8:
					// The counter rises after each failure, so there is one attempt plus up to
					// five retries: the failure seen with retryCount 5 shows buy values only.
					if (!destroyed && retryCount < 5) {
						refreshStockList();
					}
					else {
						hideLoading();
						clearQuoteValues();
					}
					retryCount++;
					break;
			}
		}
	}

	/**
	 * 아이템 클릭이벤트
	 */
	private void setupItemClick() {
		//항목을 클릭했을 때 수정 팝업을 띄웁니다.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Taps on rows at or past the stored count are ignored.
				if (index >= portfolioStore.countPortfolios()) {
					return;
				}
				//팝업을 보여 줍니다.
				selectedIndex = index;
				showEditPopup(stockIds[index], stockNumbers[index], stockNames[index], exchanges[index], buyPrices[index], quantities[index]);
			}
		});
	}

	/**
	 * 리스트 아답터 설정
	 */
	private void setupListAdapter() {

		//데이터를 설정합니다.
		stockList = new ArrayList();
		String portfolioData = portfolioStore.getAllPortfolios();
		// Record parsing: "a@@b@@" splits into two items, because String.split drops trailing
		// empty strings. An empty string still yields one empty item, which is why the length
		// check below forces the count to 0.
		String[] portfolioItems = portfolioData.split("@@");
		int count = portfolioItems.length;
		if (portfolioData.length() <= 0) {
			count = 0;
		}
		for (int i = 0; i < count && i < StockConstants.pageLimit; i++) {
			//한개씩 설정합니다.
			Map item = new HashMap();
			// A record with fewer than seven fields makes the next indexing throw, and this method
			// does not catch it.
			String[] portfolioFields = portfolioItems[i].split(";");
			String stockId = portfolioFields[0];
			String exchange = portfolioFields[1];
			String stockNumber = portfolioFields[2];
			String stockName = portfolioFields[3];
			String buyPriceStr = portfolioFields[4];
			String currentPriceStr = portfolioFields[5];
			String quantityStr = portfolioFields[6];
			// Value fields start blank and stay so until quotes arrive.
			item.put("tvStockIdr", stockId);
			item.put("tvStockNumber", stockNumber);
			item.put("tvStockPrice", "");
			item.put("tvStockChange", "");
			item.put("tvTotalBuyValue", "");
			item.put("tvTotalCurrentValue", "");
			item.put("tvTotalProfit", "");
			item.put("tvProfitChange", "");
			stockList.add(item);
		}

		//아답터 설정
		adapter = new StockListAdapter(  //화면과 값을 연결
				this, stockList, R.layout.item_portfolios, new String[] { "tvStockNumber", "tvStockPrice", "tvStockChange",
				"tvTotalBuyValue", "tvTotalCurrentValue", "tvTotalProfit",
				"tvProfitChange", "tvBuyQty1", "tvBuyQty2" }, new int[] { R.id.tvStockNumber, R.id.tvStockPrice, R.id.tvStockChange, R.id.tvTotalBuyValue, R.id.tvTotalCurrentValue,
				R.id.tvTotalProfit, }, themeMode);
		// themeMode is passed to StockListAdapter, and keys and view ids are paired by position.
		listView.setAdapter(adapter);
	}

	/**
	 * 시세 없이 매수금액만 화면에 보여 줍니다.
	 */
	private void clearQuoteValues() {
		// Shows each row with its buy total only and placeholders for the quote fields; for
		// example, a buy price of 12.5 with quantity 4 shows "50". The total views are not
		// changed.
		int stockSize = stockList.size();
		for (int i = 0; i < stockSize; i++) {
			Map stockItem = (Map) stockList.get(i);

			float totalBuyValue = buyPrices[i] * (float) quantities[i];
			stockItem.put("tvStockId", stockIds[i]);
			stockItem.put("tvStockNumber", stockNumbers[i]);
			stockItem.put("tvStockPrice", "-");
			stockItem.put("tvStockChange", "e");
			stockItem.put("tvTotalBuyValue", numberFormat.format(totalBuyValue));
			stockItem.put("tvTotalCurrentValue", "-");
			stockItem.put("tvProfitChange", "e");
			stockItem.put("tvTotalProfit", "-");
			stockItem.put("tvBuyQty1", numberFormat.format(quantities[i]));
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 시세를 갱신합니다.
	 */
	private void applyQuoteResults(Bundle data) {
		// Looks up each row's quote by stock id and reads fields from keys of the form
		// "<index>_<fieldName>". Only rows with a parsed price add to the running totals.
		int keyColumn = StockConstants.keyColumn;

		//초기화
		int stockSize = stockList.size();
		float totalBuyValue = 0f;
		float totalProfit = 0f;
		float totalProfitPercent = 0f;

		//값 설정
		for (int i = 0; i < stockSize; i++) {
			try {
				//보유주식 정보
				String stockId = stockIds[i];
				String fieldName = StockConstants.basicFieldNames[StockConstants.priceFieldRow][keyColumn];
				// findIndexById returns 100 when no quote matches the id.
				int dataIndex = findIndexById(data, stockId);
				Map stockItem = (Map) stockList.get(i);

				//초기화
				stockItem.put("tvStockId", stockIds[i]);
				stockItem.put("tvStockNumber", stockNumbers[i]);
				stockItem.put("tvStockName", stockNames[i]);

				String stockPrice = "";
				if (dataIndex == 100) {
					//데이터가 없는 경우
					float totalValue = buyPrices[i] * quantities[i];
					stockItem.put("tvStockPrice", "-");
					stockItem.put("tvStockChange", "e");
					stockItem.put("tvTotalBuyValue", numberFormat.format(totalValue));
					stockItem.put("tvTotalCurrentValue", "-");
					stockItem.put("tvProfitChange", "e");
					stockItem.put("tvTotalProfit", "-");
					stockItem.put("tvBuyQty1", numberFormat.format(quantities[i]));
				}
				else {

					//데이터가 있는 경우
					stockPrice = data.getString(dataIndex + "_" + fieldName);
					if (stockPrice.equals("")) {
						//가격이 없는 경우 합계는 갱신하지 않습니다.
						float totalValue = buyPrices[i] * quantities[i];
						stockItem.put("tvStockPrice", "-");
						stockItem.put("tvStockChange", "e");
						stockItem.put("tvTotalBuyValue", numberFormat.format(totalValue));
						stockItem.put("tvTotalCurrentValue", "-");
						stockItem.put("tvProfitChange", "e");
						stockItem.put("tvTotalProfit", "-");
						stockItem.put("tvBuyQty1", numberFormat.format(quantities[i]));
						// continue also skips the totals display and notify step at the end of
						// this iteration.
						continue;
					}

					//가격문자열이 있으면 저장합니다.
					float stockNewPrice = numberFormat.parse(stockPrice).floatValue();
					stockItem.put("tvStockPrice", data.getString(dataIndex + "_" + fieldName));

					fieldName = StockConstants.basicFieldNames[StockConstants.changeFieldRow][keyColumn];
					String rateStr = data.getString(dataIndex + "_" + fieldName);
					if (rateStr.equals("")) {
						stockItem.put("tvStockChange", "e");
					}
					else {
						stockItem.put("tvStockChange", data.getString(dataIndex + "_" + fieldName));
					}

					int quantity = quantities[i]; //수량
					float buyPrice = buyPrices[i]; //매수가격
					// Example: buying at 100 with a new price of 110 and quantity 3 gives profit
					// 330 - 300 = 30, and a percent of 30 * 100 / 300 = 10, shown as "+10%".
					float profit = (stockNewPrice * (float) quantity) - (buyPrice * (float) quantity); //수익
					float totalBuy = buyPrice * (float) quantity; //총 매수가격

					//values
					totalProfit += profit;
					totalBuyValue += totalBuy;
					stockItem.put("tvTotalBuyValue", numberFormat.format(totalBuy));
					stockItem.put("tvTotalCurrentValue", numberFormat.format(stockNewPrice * (float) quantities[i]));
					stockItem.put("tvBuyQty1", numberFormat.format(quantities[i]));
					// The sign is added by hand because the magnitude is formatted with Math.abs.
					if (profit > 0) {
						stockItem.put("tvTotalProfit", "+" + numberFormat.format(Math.abs(profit)));
						stockItem.put("tvProfitChange", "+" + numberFormat.format(Math.abs((profit * 100f) / totalBuy)) + "%");
					}
					else if (profit < 0) {
						stockItem.put("tvTotalProfit", "-" + numberFormat.format(Math.abs(profit)));
						stockItem.put("tvProfitChange", "-" + numberFormat.format(Math.abs((profit * 100f) / totalBuy)) + "%");
					}
					else {
						stockItem.put("tvTotalProfit", numberFormat.format(Math.abs(profit)));
						stockItem.put("tvProfitChange", numberFormat.format(Math.abs((profit * 100f) / totalBuy)) + "%");
					}
				}

				//합계를 표시합니다.
				totalProfitPercent = totalBuyValue == 0f ? 0f : (totalProfit * 100f) / totalBuyValue;
				String totalProfitPercentStr = numberFormat.format(totalProfitPercent) + "%";
				totalBuyValueView.setText(numberFormat.format(totalBuyValue));
				totalCurrentValueView.setText(numberFormat.format(totalBuyValue + totalProfit));
				// Green means gain, red means loss and black means zero. The loss text relies on
				// the formatter's own minus sign.
				if (totalProfit > 0) {
					totalProfitView.setTextColor(0xff008000);
					totalProfitPercentView.setTextColor(0xff008000);
					totalProfitView.setText("+" + numberFormat.format(totalProfit));
					totalProfitPercentView.setText("+" + totalProfitPercentStr);
				}
				else if (totalProfit < 0) {
					totalProfitView.setTextColor(0xffff0000);
					totalProfitPercentView.setTextColor(0xffff0000);
					totalProfitView.setText(numberFormat.format(totalProfit));
					totalProfitPercentView.setText(totalProfitPercentStr);
				}
				else {
					totalProfitView.setTextColor(Color.BLACK);
					totalProfitPercentView.setTextColor(Color.BLACK);
					totalProfitView.setText("+" + numberFormat.format(totalProfit));
					totalProfitPercentView.setText("+" + totalProfitPercentStr);
				}

				adapter.notifyDataSetChanged();
				hideLoading();

			}
			catch (Exception e) {
				// Any failure on any row drops all quotes for buy-only values, shows an error
				// toast, and ends the loop.
				hideLoading();
				clearQuoteValues();
				Toast.makeText(getApplicationContext(), getLocalizedText(R.string.search_error), Toast.LENGTH_LONG).show();
				break;
			}

		}
	}

	/**
	 * 종목아이디를 기준으로 검색합니다.
	 */
	private int findIndexById(Bundle result, String stockId) {
		// The result Bundle holds a count under "StockSize" and ids under "<i>_id". The first
		// match wins; if the count key is absent, getInt gives 0 and the method returns 100.
		int stockCount = result.getInt("StockSize");
		for (int i = 0; i < stockCount; i++) {
			String currentId = i + "_";
			if (stockId.equals(result.getString(currentId + "id"))) {
				return i;
			}
		}
		return 100;
	}

	/**
	 * 보유주식의 데이터를 업데이트 합니다.
	 * 이름, 번호 등을 업데이트 합니다.
	 */
	private void reloadStocks() {
		try {
			//조회개수가 0인경우 패스
			int portfolioCount = portfolioStore.countPortfolios();
			// Only the string arrays are blanked; the price and quantity arrays are overwritten
			// just for the rows loaded below.
			for (int i = 0; i < StockConstants.pageLimit; i++) {
				stockIds[i] = "";
				stockNumbers[i] = "";
				exchanges[i] = "";
				stockNames[i] = "";
			}
			if (portfolioCount <= 0) {
				// On a zero count the method returns before clearing, so stockList keeps its old
				// rows.
				return;
			}

			//데이터를 설정합니다.
			String portfolioDataStr = portfolioStore.getAllPortfolios();
			String[] portfolioItems = portfolioDataStr.split("@@");
			int portfolioSize = portfolioItems.length;

			stockList.clear();
			for (int i = 0, j = 0; i < portfolioSize && j < StockConstants.pageLimit; i++, j++) {

				//값 설정
				Map item = new HashMap();
				String[] portfolioFields = portfolioItems[i].split(";");
				String stockId = portfolioFields[0];
				String exchange = portfolioFields[1];
				String stockNumber = portfolioFields[2];
				String stockName = portfolioFields[3];
				String buyPriceStr = portfolioFields[4];
				String currentPriceStr = portfolioFields[5];
				String quantityStr = portfolioFields[6];

				exchanges[j] = exchange;
				stockIds[j] = stockId;
				stockNumbers[j] = stockNumber;
				stockNames[j] = stockName;
				if (buyPriceStr.length() <= 0) {
					// An empty buy price is read as 0.
					buyPrices[j] = 0f;
				}
				else {
					buyPrices[j] = numberFormat.parse(buyPriceStr).floatValue();
				}
				if (currentPriceStr.length() <= 0) {
					currentPrices[j] = 0f;
				}
				else {
					currentPrices[j] = numberFormat.parse(currentPriceStr).floatValue();
				}
				// The quantity must be a plain integer string; otherwise Integer.valueOf throws,
				// like the price parses above.
				quantities[j] = Integer.valueOf(quantityStr);

				item.put("tvStockIdr", stockId);
				item.put("tvStockNumber", stockNumber);
				item.put("tvStockPrice", "");
				item.put("tvStockChange", "");
				item.put("tvTotalBuyValue", "");
				item.put("tvTotalCurrentValue", "");
				item.put("tvTotalProfit", "");
				item.put("tvProfitChange", "");
				stockList.add(item);
			}

		}
		catch (Exception e) {
			// Any malformed record empties the whole stored string; stockList keeps the rows added
			// before the failure.
			portfolioStore.setAllPortfolios("");
		}

	}

	/**
	 * 주식검색 화면을 띄워 줍니다.
	 */
	private void openSearch() {
		Intent intent = new Intent();
		intent.setClass(xStockPortfoliosActivity.this, xStockPortfoliosSearchActivity.class);
		// The search screen's result comes back through searchLauncher.
		searchLauncher.launch(intent);
	}

	/**
	 * 검색화면에서 다시 돌아왔을 때를 처리합니다.
	 */
	ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			this::onSearchResult
	);

	/**
	 * searchLauncher is registered as a field initializer, which runs before the activity starts,
	 * as registerForActivityResult requires. Only RESULT_OK reloads the list and resets the retry
	 * count.
	 */
	private void onSearchResult(ActivityResult result) {
		if (result.getResultCode() == RESULT_OK) {
			retryCount = 0;
			refreshStockList();
		}
	}

	/**
	 * 삭제 버튼을 눌렀을 때 동작을 지정합니다.
	 */
	private void onDeleteClick() {
		showDeleteDialog();
	}

	/**
	 * 체크된 항목 삭제
	 */
	private void deleteSelectedStocks() {
		int stockSize = stockList.size();
		// Rebuilds storage from the arrays, leaving out checked rows and writing the current-price
		// field empty. Buy prices are formatted with the locale formatter that reloadStocks uses
		// to parse them back.
		String portfolioStr = "";
		for (int i = 0; i < stockSize; i++) {
			// The index prefix makes two rows with the same id count as different keys.
			String removalKey = i + stockIds[i];
			if (!pendingRemovalIds.contains(removalKey)) {
				portfolioStr += stockIds[i] + ";" + exchanges[i] + ";" + stockNumbers[i] + ";"
						+ stockNames[i] + ";" + numberFormat.format(buyPrices[i]) + ";" + ""
						+ ";" + String.valueOf(quantities[i]) + "@@";
			}
		}
		portfolioStore.setAllPortfolios(portfolioStr);
		// Reloads so that the arrays and the list match the shortened storage.
		refreshStockList();
	}


	/**
	 * 주식 정보를 최종적으로 저장합니다.
	 */
	private void saveAllStocks() {
		int stockSize = stockList.size();
		// Same record layout as deleteSelectedStocks, with every row kept.
		String portfolioStr = "";
		for (int i = 0; i < stockSize; i++) {
			portfolioStr += stockIds[i] + ";" + exchanges[i] + ";" + stockNumbers[i] + ";"
					+ stockNames[i] + ";" + numberFormat.format(buyPrices[i]) + ";" + ""
					+ ";" + String.valueOf(quantities[i]) + "@@";
		}
		portfolioStore.setAllPortfolios(portfolioStr);
	}

	/**
	 * 네트워크에 연결해서 주식 시세를 가져옵니다.
	 */
	private void fetchQuotes(String stockIdsStr, int portfolioCount) {
		// An empty id string starts no task, so the loading state is not entered.
		if (stockIdsStr.length() > 0) {
			showLoading(getLocalizedText(R.string.loading_title), getLocalizedText(R.string.notification_internet));

			// The task gets the handler and the id string and reports its result through handler
			// messages.
			new PriceUpdateTask(handler, stockIdsStr).start();
		}
	}

	/**
	 * 화면 갱신을 처리합니다.
	 */
	private void refreshStockList() {
		int portfolioCount = portfolioStore.countPortfolios();
		// The totals are blanked first; applyQuoteResults fills them again.
		totalProfitView.setText("");
		totalProfitPercentView.setText("");
		totalBuyValueView.setText("");
		totalCurrentValueView.setText("");
		if (portfolioCount <= 0) {
			// With nothing stored, the list is emptied here, because reloadStocks returns before
			// clearing on a zero count.
			stockList.clear();
			adapter.notifyDataSetChanged();
			updateCountLabel();
			return;
		}

		//다시 데이터 설정
		reloadStocks();

		//주식아이디 설정
		String stockIdsStr = "";
		// Ids are joined by "|" with no trailing separator: ids A, B and C give "A|B|C".
		for (int i = 0; i < portfolioCount && i < StockConstants.pageLimit; i++) {
			String stockId = stockIds[i];
			if (i < portfolioCount - 1) {
				stockIdsStr += stockId + "|";
			}
			else {
				stockIdsStr += stockId;
			}
		}
		fetchQuotes(stockIdsStr, portfolioCount);

		//화면 갱신
		updateCountLabel();
	}

	/**
	 * 팝업을 띄워 줍니다.
	 */
	private void showEditPopup(final String stockId, final String stockNumber, final String stockName, final String exchange, final float buyPrice, final int quantity) {

		//중복으로 누르면 팝업이 발생하지 않도록 합니다.
		if (editPopup != null && editPopup.isShowing()) {
			return;
		}

		View popupView = getLayoutInflater().inflate(R.layout.view_popup, null);
		final EditText editQty = (EditText) popupView.findViewById(R.id.view_qty);
		final EditText editBuy = (EditText) popupView.findViewById(R.id.view_buy);
		final TextView editStockname = (TextView) popupView.findViewById(R.id.tvStockName);
		final Button saveButton = (Button) popupView.findViewById(R.id.saveBtn);
		final Button cancelButton = (Button) popupView.findViewById(R.id.cancelBtn);
		editQty.setText(String.valueOf(quantity));
		editBuy.setText(numberFormat.format(buyPrice));
		editStockname.setText(stockName);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//입력 값 유효성 검사
				String btnQtyStr = editQty.getText().toString().trim();
				String btnBuyStr = editBuy.getText().toString().trim();
				// Invalid input shows a toast and keeps the popup open.
				if (!validateInput(btnQtyStr, btnBuyStr)) {
					return;
				}
				// The typed text is stored exactly as entered and parsed later by reloadStocks.
				saveEditedStock(btnQtyStr, btnBuyStr);
				editPopup.dismiss();
				editPopup = null;
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup reference stays, but isShowing is then false, so the next tap builds a
				// new popup.
				editPopup.dismiss();
			}
		});

		//7.0버젼이면 창크기를 좀 늘립니다.
		if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.N) {
			// On API level 24 only, the popup fills the screen; other versions wrap its content.
			editPopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		}
		else {
			editPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		}
		editPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
		// Focus is turned on after showing and applied by update, so the edit fields can take
		// typed input.
		editPopup.setFocusable(true);
		editPopup.update();
	}

	/**
	 * 입력값을 검사합니다.
	 */
	private boolean validateInput(String qtyStr, String buyStr) {
		//구매수량 유효성 검사
		long quantity = parseLongOrError(qtyStr);
		// parseLongOrError signals an empty entry with -1 and a non-number with -2; the checks go
		// empty, then non-number, then zero.
		if (quantity == -1) {
			Toast.makeText(getApplicationContext(), getLocalizedText(R.string.notification_buy), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (quantity == -2) {
			Toast.makeText(getApplicationContext(), getLocalizedText(R.string.notification_buy_not_number_error), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (quantity == 0) {
			Toast.makeText(getApplicationContext(), getLocalizedText(R.string.notification_buy_zero), Toast.LENGTH_SHORT).show();
			return false;
		}

		//매수단가 유효성 검사
		float buyPrice = parseFloatOrError(buyStr);
		// Only the two error codes are rejected here, so a price of 0 is accepted.
		if (buyPrice == -1) {
			Toast.makeText(getApplicationContext(), getLocalizedText(R.string.notification_buyprice), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (buyPrice == -2) {
			Toast.makeText(getApplicationContext(), getLocalizedText(R.string.notification_buyprice_not_number_error), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 선택된 종목의 수량과 매수가를 저장합니다.
	 */
	private void saveEditedStock(String qtyStr, String buyStr) {
		//선택된 항목을 수정합니다.
		int stockSize = stockList.size();
		String portfolioStr = "";
		for (int i = 0; i < stockSize; i++) {
			String currentId = stockIds[i];
			String exchange = exchanges[i];
			String stockNumber = stockNumbers[i];
			String stockName = stockNames[i];
			String currentBuyStr = "";
			String currentQtyStr = "";
			if (i == selectedIndex) {
				currentBuyStr = buyStr;
				currentQtyStr = qtyStr;
			}
			else {
				currentBuyStr = numberFormat.format(buyPrices[i]);
				currentQtyStr = String.valueOf(quantities[i]);
			}
			portfolioStr += currentId + ";" + exchange + ";" + stockNumber + ";" + stockName + ";"
					+ currentBuyStr + ";" + "" + ";" + currentQtyStr + "@@";
		}
		portfolioStore.setAllPortfolios(portfolioStr);
		refreshStockList();
	}

	/**
	 * Parses the given integer value; returns -1 if empty, -2 if the format is wrong.
	 */
	private long parseLongOrError(String str) {
		try {
			if (str == null || str.length() == 0) {
				return -1;
			}
			else {
				// Integer.parseInt takes a leading sign; a value outside int range throws and
				// returns -2.
				return Integer.parseInt(str);
			}
		}
		catch (Exception e) {
			return -2;
		}
	}

	/**
	 * Parses the given numeric value; returns -1 if empty, -2 if the format is wrong.
	 */
	private float parseFloatOrError(String str) {
		try {
			if (str == null || str.length() == 0) {
				return -1;
			}
			else {
				// NumberFormat.parse reads the longest valid prefix, so "12abc" gives 12; only
				// text with no number at the start throws and gives -2.
				return numberFormat.parse(str).floatValue();
			}
		}
		catch (Exception e) {
			return -2;
		}
	}

	/**
	 * 로딩이 끝났을 때의 버튼 모양
	 */
	private void setButtonsIdleStyle() {
		// The buttons stay enabled in both the idle and the busy style; only their backgrounds
		// change.
		refreshButton.setEnabled(true);
		refreshButton.setBackgroundResource(R.drawable.b_4_6);
		addButton.setEnabled(true);
		addButton.setBackgroundResource(R.drawable.b_4_5);
		deleteButton.setEnabled(true);
		deleteButton.setBackgroundResource(R.drawable.b_4_7);
	}

	/**
	 * 로딩 중일 때의 버튼 모양
	 */
	private void setButtonsBusyStyle() {
		refreshButton.setEnabled(true);
		refreshButton.setBackgroundResource(R.drawable.b_4_4);
		addButton.setEnabled(true);
		addButton.setBackgroundResource(R.drawable.b_4_0);
		deleteButton.setEnabled(true);
		deleteButton.setBackgroundResource(R.drawable.b_4_2);
	}

	/**
	 * 갯수레이블을 표시합니다.
	 */
	private void updateCountLabel() {
		// The null check allows the label to be set before stockList exists.
		if (stockList != null) {
			TextView countView = (TextView) findViewById(R.id.countpt);
			countView.setText(stockList.size() + "/" + StockConstants.pageLimit);
		}
	}

	/**
	 * 로딩 상태를 표시합니다.
	 */
	private void showLoading(String title, String message) {
		setButtonsBusyStyle();
		// Raised here and lowered in hideLoading; onBackPressed checks it.
		loading = true;
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);
	}

	/**
	 * 로딩 표시를 숨깁니다.
	 */
	private void hideLoading() {
		setButtonsIdleStyle();
		loading = false;
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * 로딩 중에는 종료하지 않고 안내 메시지를 보여 줍니다.
	 */
	private void showExitWarning() {
		Toast.makeText(this, R.string.notification_internet, Toast.LENGTH_LONG).show();
	}

	/**
	 * 주식 삭제 다이얼로그창을 구현합니다.
	 */
	protected void showDeleteDialog() {
		//다이얼로그 창을 설정합니다.
		int stockSize = stockList.size();
		// An empty list opens no dialog. Each opening clears earlier choices and shows stock
		// numbers, all unchecked.
		if (stockSize <= 0) {
			return;
		}
		boolean[] checked = new boolean[stockSize];
		itemNames = new CharSequence[stockSize];
		pendingRemovalKeys.clear();
		pendingRemovalIds.clear();
		for (int i = 0; i < stockSize; i++) {
			String stockNumber = stockNumbers[i];
			itemNames[i] = stockNumber;
		}

		//체크 상태에 따라 삭제 대상을 관리합니다.
		DialogInterface.OnMultiChoiceClickListener itemOnClick = new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index, boolean isChecked) {
				// remove(Object) takes out the first equal string, so unchecking undoes exactly
				// one earlier check.
				String removalKey = index + stockNumbers[index];
				String removalId = index + stockIds[index];
				if (isChecked) {
					pendingRemovalKeys.add(removalKey);
					pendingRemovalIds.add(removalId);
				}
				else {
					pendingRemovalKeys.remove(removalKey);
					pendingRemovalIds.remove(removalId);
				}
			}
		};
		// This local variable shadows the field; the dialog style comes from the field's mode.
		int themeMode = this.themeMode == StockConstants.themeLight ? R.style.DTDSimple : R.style.DTDAdvance;

		//삭제 다이얼로그를 보여 줍니다.
		AlertDialog.Builder builder = new AlertDialog.Builder(xStockPortfoliosActivity.this, themeMode);
		// The dialog cannot be canceled, so only its buttons close it; the positive button deletes
		// the checked rows.
		builder.setTitle(getLocalizedText(R.string.action_delete)).setMultiChoiceItems(itemNames, checked, itemOnClick).setCancelable(false).setPositiveButton(getLocalizedText(R.string.delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				deleteSelectedStocks();
				dialog.dismiss();
			}
		}).setNegativeButton(getLocalizedText(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

}
