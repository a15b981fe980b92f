/*
 * Replaces only NewsFeedTask's parse. A pull parser walks the RSS body once, collects each item's
 * fields and adds a row when the item closes. Fetching, listing and handler codes stay with
 * NewsFeedTask.
 */
package feed;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;
import android.widget.ListView;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The general finance news: reads an RSS 2.0 feed (channel/item with title, link, pubDate and
 * source) into the same rows and handler codes as NewsFeedTask. An item without a source is
 * credited to the channel's title.
 */
public class RssFeedTask extends NewsFeedTask {

	public RssFeedTask(ListView listView, Context context, Handler handler, int theme) {
		super(listView, context, handler, theme);
	}

	/**
	 * The pattern is parsed with Locale.US, so English day and month names parse whatever the
	 * device locale is. The result is reformatted with timeFormat, and unparsable or empty text
	 * comes back unchanged.
	 */
	private String formatTime(String pubDate) {
		try {
			return timeFormat.format(
					new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate));
		} catch (Exception e) {
			return pubDate;
		}
	}

	@Override
	protected void parse(String body) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(body));

		// Only the first title found outside any item is kept; any later ones are ignored.
		String channelTitle = "";
		String title = "", link = "", source = "", pubDate = "";
		boolean inItem = false;

		// Malformed XML throws from next(). NewsFeedTask's doInBackground catches it and keeps the
		// rows already added.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (tag.equals("item")) {
					inItem = true;
					// Resetting at each item start keeps a tag missing from one item from carrying
					// over the previous item's value.
					title = link = source = pubDate = "";
				} else if (tag.equals("title")) {
					if (inItem) {
						// nextText returns the element's text and leaves the parser on its end
						// tag.
						title = parser.nextText().trim();
					} else if (channelTitle.equals("")) {
						channelTitle = parser.nextText().trim();
					}
				} else if (inItem && tag.equals("link")) {
					link = parser.nextText().trim();
				} else if (inItem && tag.equals("source")) {
					source = parser.nextText().trim();
				} else if (inItem && tag.equals("pubDate")) {
					pubDate = parser.nextText().trim();
				}
			} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
				inItem = false;
				// An item without pubDate passes "" to formatTime, which fails to parse it and
				// leaves the time empty.
				addItem(title, link, source.equals("") ? channelTitle : source, formatTime(pubDate));
			}
		}
	}
}
