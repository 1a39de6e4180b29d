package com.selbero.azimov.view;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import java.util.ArrayDeque;
import java.util.Locale;

import org.xml.sax.XMLReader;

/**
 * Renders the HTML tags Html.fromHtml leaves out in descriptions: lists (ul, ol, li) as bulleted
 * or numbered lines, and strike / s / del as struck through text.
 */
public class AzimovTagHandler implements Html.TagHandler {

    /**
     * The number of the next item of each open list, 0 for a bulleted list.
     */
    private final ArrayDeque<Integer> mLists = new ArrayDeque<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        String name = tag.toLowerCase(Locale.US);
        if (name.equals("ul") || name.equals("ol")) {
            if (opening) {
                mLists.push(name.equals("ol") ? 1 : 0);
            } else if (!mLists.isEmpty()) {
                mLists.pop();
            }
            newLine(output);
        } else if (name.equals("li")) {
            newLine(output);
            if (opening) {
                StringBuilder indent = new StringBuilder();
                for (int i = 1; i < mLists.size(); i++) {
                    indent.append("    ");
                }
                Integer number = mLists.peek();
                if (number != null && number > 0) {
                    // the next item of this numbered list gets the next number
                    mLists.pop();
                    mLists.push(number + 1);
                    output.append(indent).append(String.valueOf(number)).append(". ");
                } else {
                    output.append(indent).append("\u2022 ");
                }
            }
        } else if (name.equals("strike") || name.equals("s") || name.equals("del")) {
            if (opening) {
                int length = output.length();
                output.setSpan(new StrikethroughSpan(), length, length, Spannable.SPAN_MARK_MARK);
            } else {
                Object mark = getLast(output, StrikethroughSpan.class);
                if (mark != null) {
                    int start = output.getSpanStart(mark);
                    output.removeSpan(mark);
                    if (start < output.length()) {
                        output.setSpan(new StrikethroughSpan(), start, output.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }

    /**
     * @return the opening mark of the innermost open tag of that kind
     */
    private static Object getLast(Editable text, Class<?> kind) {
        Object[] spans = text.getSpans(0, text.length(), kind);
        for (int i = spans.length - 1; i >= 0; i--) {
            if (text.getSpanFlags(spans[i]) == Spannable.SPAN_MARK_MARK) {
                return spans[i];
            }
        }
        return null;
    }
}
