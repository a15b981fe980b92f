package feed;

import blog.BlogAdapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ListView;

import com.lorrilix.yourstock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one stock's news feed, fills the list with one row per item (title, publisher, time)
 * and posts to the handler: 1 when items were listed, 5 when the feed held none that could be
 * read, 15 when the fetch failed. The feed is JSON: {"items":{"result":[{"title", "link",
 * "publisher", "published_at" (epoch seconds)}, ...]}}.
 */
public class NewsFeedTask extends AsyncTask<String, Void, Integer> {
	protected ListView listView;
	protected Context context;
	protected Handler handler;
	protected int theme;
	protected List items = new ArrayList();
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	public NewsFeedTask(ListView listView, Context context, Handler handler, int theme) {
		this.listView = listView;
		this.context = context;
		this.handler = handler;
		this.theme = theme;
	}

	/** The link of the row at position, "" if there is none. */
	public String getLink(int position) {
		return (String) ((Map) items.get(position)).get("link");
	}

	/** The publisher of the row at position. */
	public String getCompany(int position) {
		return (String) ((Map) items.get(position)).get("publisher");
	}

	protected void addItem(String title, String link, String publisher, String time) {
		Map map = new HashMap();
		map.put("title", title);
		map.put("link", link);
		map.put("publisher", publisher);
		map.put("time", time);
		items.add(map);
	}

	/** Reads the feed body into items. */
	protected void parse(String body) throws Exception {
		JSONArray result = new JSONObject(body).getJSONObject("items").getJSONArray("result");
		for (int i = 0; i < result.length(); i++) {
			JSONObject item = result.getJSONObject(i);
			String time = item.has("published_at")
					? timeFormat.format(new Date(item.getLong("published_at") * 1000L)) : "";
			addItem(item.optString("title"), item.optString("link"), item.optString("publisher"), time);
		}
	}

	@Override
	protected Integer doInBackground(String... urls) {
		String body;
		try {
			Request request = new Request.Builder().url(urls[0]).build();
			Response response = new OkHttpClient().newCall(request).execute();
			if (!response.isSuccessful() || response.body() == null) {
				return 15;
			}
			body = response.body().string();
		} catch (Exception e) {
			return 15;
		}

		try {
			parse(body);
		} catch (Exception e) { }
		return items.isEmpty() ? 5 : 1;
	}

	@Override
	protected void onPostExecute(Integer code) {
		listView.setAdapter(new BlogAdapter(context, items, R.layout.list_news_item,
				new String[] {"title", "publisher", "time"},
				new int[] {R.id.news_title, R.id.news_publisher, R.id.news_time}, theme));
		handler.sendEmptyMessage(code);
	}
}
