package app.pdfview;

import java.util.regex.Pattern;

/**
 * Id attributes and id references in SVG markup, for giving every slide's ids their own prefix.
 * ID_PATTERN matches the leading whitespace with the attribute: group 1 is the quote, group 2 the
 * id. URL_PATTERN matches url(#id): group 1 is the optional quote, group 2 the id. HREF_PATTERN
 * matches href or xlink:href pointing at #id: group 1 runs from the leading whitespace to "=",
 * group 2 is the quote, group 3 the id.
 */
public final class SvgPatterns {
    public static final Pattern ID_PATTERN = Pattern.compile("\\sid=([\"'])([^\"']+)\\1");
    public static final Pattern URL_PATTERN = Pattern.compile("url\\(([\"']?)#([^\"')]+)\\1\\)");
    public static final Pattern HREF_PATTERN = Pattern.compile("(\\s(?:xlink:)?href=)([\"'])#([^\"']+)\\2");

    private SvgPatterns() {
    }
}
