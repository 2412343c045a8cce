/*
 * Converts HTML to plain text with Html.fromHtml.
 */
package com.fentator.webmonitor_amz.utils;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlExtractor {
    public static String extractBody(String content) {
        return extractTag("body", content);
    }

    public static String extractTag(String tag, String content) {
        // Non-greedy and DOTALL, so it takes the first "<tag ... </tag>" span even across lines,
        // for example the whole body element. With no match, the entire content is converted.
        Pattern p = Pattern.compile("(<" + tag + ".+?</" + tag + ">)", Pattern.DOTALL);
        Matcher matcher = p.matcher(content);
        if (matcher.find()) {

            return Html.fromHtml(matcher.group(1)).toString();
        }

        return Html.fromHtml(content).toString();
    }
}
