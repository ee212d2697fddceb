/*
 * Runs in the background: it reads the feed address, downloads the feed and parses all of it into
 * NewsItem objects. Each item is then written through the content resolver, the item row first and
 * then its enclosures, with each row inserted or updated by uuid. The task result is the number of
 * items parsed, or 0 when there is no address, no database, or the download or parse fails. An
 * update touches only the columns put into its values.
 */
package com.sollezo.news;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;

import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.logging.OnScreenLogging;
import com.sollezo.utils.CustomHttpUrlFetcher;
import com.sollezo.utils.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the current event's news feed (RSS 2.0, address "news_rss_url" of the event's general
 * configuration) and stores its items in the EVENT_NEWS table, with their enclosures in
 * EVENT_NEWS_ENCLOSURES. Items already stored are updated and keep their read flag.
 */
public class NewsRSSDownloadManagerTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Number of plain-text characters kept in a summary before it is cut and given an ellipsis.
     */
    public static final int SUMMARY_LENGTH = 200;

    /**
     * The task holds the application context, which outlives any activity, for its resolver calls.
     */
    public final Context context;

    /**
     * One feed item as read from the feed.
     */
    public static class NewsItem {
        /**
         * Taken from guid if present, otherwise link, otherwise title.
         */
        public String uuid;
        public String title;
        public String link;
        public String description;
        /**
         * Milliseconds, or 0 when the date is missing or unreadable.
         */
        public long pubDate;
        public String imageUrl;
        /**
         * Each entry holds the url and then the mime type; the type may be null.
         */
        public final List<String[]> enclosures = new ArrayList<>();
    }

    public NewsRSSDownloadManagerTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        String feedUrl = CurrentEventConfigurationProvider.getNewsFeedUrl();
        // Returns 0 without touching the network when there is no feed address or no database
        // path.
        if (TextUtils.isEmpty(feedUrl) || DatabaseUtils.getDatabasePath() == null) {
            return 0;
        }
        CustomHttpUrlFetcher fetcher = new CustomHttpUrlFetcher(UrlUtils.getUrlWithHeaders(context, feedUrl));
        // try-with-resources closes the stream and finally releases the fetcher on every path.
        // Because parse reads the whole feed before anything is stored, a parse failure stores
        // nothing.
        try (InputStream in = fetcher.loadData().getInputStream()) {
            List<NewsItem> items = parse(in);
            for (NewsItem item : items) {
                store(item);
            }
            // Counts the parsed items, whether each one was inserted or updated.
            return items.size();
        } catch (IOException | XmlPullParserException e) {
            OnScreenLogging.logOnScreen("News feed download failed: " + e.getMessage());
            return 0;
        } finally {
            fetcher.cleanup();
        }
    }

    public static List<NewsItem> parse(InputStream in) throws XmlPullParserException, IOException {
        List<NewsItem> items = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, prefixed elements such as "media:content" keep the prefix in
        // getName and match none of the names below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);

        NewsItem item = null;
        // Tags outside an item, such as the channel's own title and link, are ignored because item
        // is null there.
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equals(name)) {
                    item = new NewsItem();
                } else if (item != null && "enclosure".equals(name)) {
                    String url = parser.getAttributeValue(null, "url");
                    String mimeType = parser.getAttributeValue(null, "type");
                    if (url != null) {
                        item.enclosures.add(new String[]{url, mimeType});
                        if (item.imageUrl == null && mimeType != null && mimeType.startsWith("image/")) {
                            item.imageUrl = url;
                        }
                    }
                } else if (item != null && ("title".equals(name) || "link".equals(name) || "description".equals(name)
                        || "guid".equals(name) || "pubDate".equals(name))) {
                    // nextText leaves the parser on the end tag. An element containing child
                    // elements makes it throw XmlPullParserException, which ends the whole parse.
                    readField(item, name, parser.nextText());
                }
            } else if (type == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                // An item without a guid is keyed by its link, or by its title if there is no
                // link. An item with none of the three is dropped.
                if (item.uuid == null) {
                    item.uuid = item.link != null ? item.link : item.title;
                }
                if (item.uuid != null) {
                    items.add(item);
                }
                item = null;
            }
        }
        return items;
    }

    private static void readField(NewsItem item, String name, String text) {
        // Text is trimmed because feed elements often wrap their value in whitespace and line
        // breaks.
        text = text == null ? null : text.trim();
        switch (name) {
            case "title":
                item.title = text;
                break;
            case "link":
                item.link = text;
                break;
            case "description":
                item.description = text;
                break;
            case "guid":
                item.uuid = text;
                break;
            case "pubDate":
                // If an element repeats inside one item, the last one read wins.
                item.pubDate = parseDate(text);
                break;
            default:
                break;
        }
    }

    /**
     * RFC 822 date of RSS in milliseconds; 0 when it cannot be read.
     */
    public static long parseDate(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
            // Locale.US makes day and month names parse as English whatever the device language.
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(value).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private void store(NewsItem item) {
        ContentValues values = new ContentValues();
        values.put(EntityColumns.UUID, item.uuid);
        values.put(EntityColumns.TITLE, item.title);
        values.put(EntityColumns.DESCRIPTION, item.description);
        values.put(EntityColumns.SUMMARY, getSummary(item.description));
        values.put(EntityColumns.LINK, item.link);
        values.put(EntityColumns.IMAGE_URL, item.imageUrl);
        values.put(EntityColumns.PUB_DATE, item.pubDate);
        upsert(DatabaseUtils.getContentUri("EVENT_NEWS"), item.uuid, values);

        for (int i = 0; i < item.enclosures.size(); i++) {
            String[] enclosure = item.enclosures.get(i);
            // Enclosure ids are positional: the item uuid, "#" and the index, so an item "42" gets
            // "42#0" and "42#1". Rerunning the same feed therefore updates the same rows.
            String enclosureUuid = item.uuid + "#" + i;
            ContentValues enclosureValues = new ContentValues();
            enclosureValues.put(EntityColumns.UUID, enclosureUuid);
            enclosureValues.put(EntityColumns.EVENT_NEWS_UUID, item.uuid);
            // The title is the last path segment of the url, or null when the url has no path.
            enclosureValues.put(EntityColumns.TITLE, Uri.parse(enclosure[0]).getLastPathSegment());
            enclosureValues.put(EntityColumns.FILE_URL, enclosure[0]);
            enclosureValues.put(EntityColumns.FILE_TYPE, enclosure[1]);
            upsert(DatabaseUtils.getContentUri("EVENT_NEWS_ENCLOSURES"), enclosureUuid, enclosureValues);
        }
    }

    private void upsert(Uri uri, String uuid, ContentValues values) {
        ContentResolver resolver = context.getContentResolver();
        String[] selectionArgs = {uuid};
        boolean exists;
        // Only the uuid column is needed to test existence. A null cursor counts as absent, so the
        // row is inserted.
        try (Cursor cursor = resolver.query(uri, new String[]{EntityColumns.UUID}, EntityColumns.UUID + " = ?", selectionArgs, null)) {
            exists = cursor != null && cursor.getCount() > 0;
        }
        if (exists) {
            resolver.update(uri, values, EntityColumns.UUID + " = ?", selectionArgs);
        } else {
            resolver.insert(uri, values);
        }
    }

    /**
     * Plain text of the description, cut to SUMMARY_LENGTH characters.
     */
    public static String getSummary(String description) {
        if (description == null) {
            return null;
        }
        // HTML tags are stripped and entities decoded before cutting, so the limit counts visible
        // characters.
        String text = android.text.Html.fromHtml(description, android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim();
        // Example: 250 characters of text keep the first 200, drop trailing whitespace and gain
        // "…", so the result is at most 201 characters. Text of 200 characters or fewer is
        // returned unchanged.
        return text.length() > SUMMARY_LENGTH ? text.substring(0, SUMMARY_LENGTH).trim() + "…" : text;
    }
}
