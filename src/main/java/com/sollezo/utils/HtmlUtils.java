package com.sollezo.utils;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.sollezo.widget.HtmlToTextViewTagHandler;
import com.sollezo.widget.images.URLImageParser;

import java.util.regex.Pattern;

public class HtmlUtils {

    private static final Pattern HTML_TAG = Pattern.compile("<\\s*/?\\s*[a-zA-Z][^>]*>");
    private static final Pattern STYLE_BLOCK = Pattern.compile("(?is)<style[^>]*>.*?</style>");
    private static final Pattern STYLE_ATTRIBUTE = Pattern.compile("(?i)\\s+style\\s*=\\s*(\"[^\"]*\"|'[^']*')");
    private static final Pattern FONT_TAG = Pattern.compile("(?i)</?font[^>]*>");

    /**
     * Shows the HTML (or plain text) in the text view, with images, lists and tappable links.
     */
    public static void bindHtmlToTextView(Context context, String html, TextView textView) {
        if (textView == null) {
            return;
        }
        String supported = getStringToSupportedHtmlFormat(context, html);
        textView.setText(Html.fromHtml(supported, Html.FROM_HTML_MODE_LEGACY,
                new URLImageParser(context, textView), new HtmlToTextViewTagHandler()));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * HTML for the text: plain text is escaped and its line breaks become &lt;br&gt;; HTML is
     * returned unchanged. Null gives "".
     */
    public static String getStringToSupportedHtmlFormat(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (HTML_TAG.matcher(text).find()) {
            return text;
        }
        return TextUtils.htmlEncode(text).replace("\r\n", "<br>").replace("\n", "<br>");
    }

    /**
     * The HTML without its own styling: style blocks, style attributes and font tags.
     */
    public static String removeStyleFromDescription(String html) {
        if (html == null) {
            return null;
        }
        String result = STYLE_BLOCK.matcher(html).replaceAll("");
        result = STYLE_ATTRIBUTE.matcher(result).replaceAll("");
        return FONT_TAG.matcher(result).replaceAll("");
    }
}
