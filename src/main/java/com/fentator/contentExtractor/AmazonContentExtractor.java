/*
 * Pulls a price text and icon image URLs out of page HTML by running lists of regular expressions,
 * each compiled once through the inherited pattern cache, and taking capture group 1 of each
 * match.
 */
package com.fentator.contentExtractor;

import com.fentator.webmonitor_amz.model.UrlEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public class AmazonContentExtractor extends ContentExtractor {

    private List<String> priceRegexs = Collections.emptyList();
    private List<String> iconRegexs = Collections.emptyList();


    @Override
    public List<String> getImageLinks(UrlEntry urlEntry, String html) {

        List<String> allImageUrls = new ArrayList<String>();

        for (String iconRegex : iconRegexs) {
            Matcher m = getPattern(iconRegex).matcher(html);
            while (m.find()) {
                allImageUrls.add(m.group(1));
            }
        }

        return allImageUrls;
    }

    @Override
    String getResultText(UrlEntry urlEntry, String html) {
        // Regexes are tried in list order and the first that finds a match wins; with no match, or
        // an empty list, it throws.
        for (String priceRegex : priceRegexs) {
            Matcher m = getPattern(priceRegex).matcher(html);
            if (m.find()) {
                return m.group(1);
            }
        }
        throw new IllegalArgumentException("Cannot find price.");
    }
}
