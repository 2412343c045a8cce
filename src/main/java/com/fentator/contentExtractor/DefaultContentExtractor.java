/*
 * Builds the result and icon link from the entry's own settings: group 1 of the entry's pattern,
 * or the page body, and the entry's icon field as the only image link.
 */
package com.fentator.contentExtractor;

import com.fentator.webmonitor_amz.model.UrlEntry;
import com.fentator.webmonitor_amz.utils.HtmlExtractor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public class DefaultContentExtractor extends ContentExtractor {
    @Override
    public List<String> getImageLinks(UrlEntry urlEntry, String currentHtml) {
        // The icon value is used directly as the only image link; a null or empty one gives
        // no icon.
        if (urlEntry.getIcon() == null || urlEntry.getIcon().equals("")) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(urlEntry.getIcon());
        }
    }

    @Override
    String getResultText(UrlEntry urlEntry, String currentHtml) {

        String resultText;

        if (urlEntry.getMode() == UrlEntry.ValidationMode.OK_IF_SECTOR_CHANGED) {
            Matcher matcher = urlEntry.getPattern().matcher(currentHtml);

            // matches() needs the entry's pattern to cover the whole HTML, not just a part of it,
            // so a pattern without leading and trailing wildcards usually misses and throws.
            if (!matcher.matches()) throw new IllegalArgumentException();

            resultText = matcher.group(1);

        } else {
            // Any other mode keeps the body text extracted from the page, so a later comparison
            // looks at the whole body.
            resultText = HtmlExtractor.extractBody(currentHtml);
        }

        return resultText;
    }

}
