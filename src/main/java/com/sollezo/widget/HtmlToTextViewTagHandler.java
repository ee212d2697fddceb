package com.sollezo.widget;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders tags that Html.fromHtml leaves out: list items get a bullet (ul) or their number (ol)
 * on a line of their own, table rows end their line and table cells are set apart.
 */
public class HtmlToTextViewTagHandler implements Html.TagHandler {

    /** One entry per open list: -1 for an unordered list, else the last number used. */
    private final Deque<Integer> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul")) {
            if (opening) {
                lists.push(-1);
            } else if (!lists.isEmpty()) {
                lists.pop();
                ensureNewLine(output);
            }
        } else if (tag.equalsIgnoreCase("ol")) {
            if (opening) {
                lists.push(0);
            } else if (!lists.isEmpty()) {
                lists.pop();
                ensureNewLine(output);
            }
        } else if (tag.equalsIgnoreCase("tr")) {
            if (!opening) {
                ensureNewLine(output);
            }
        } else if (tag.equalsIgnoreCase("td") || tag.equalsIgnoreCase("th")) {
            if (!opening) {
                output.append("  ");
            }
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                ensureNewLine(output);
                for (int i = 1; i < lists.size(); i++) {
                    output.append("    ");
                }
                if (lists.isEmpty() || lists.peek() == -1) {
                    output.append("\u2022 ");
                } else {
                    int number = lists.pop() + 1;
                    lists.push(number);
                    output.append(String.valueOf(number)).append(". ");
                }
            } else {
                ensureNewLine(output);
            }
        }
    }

    private static void ensureNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
