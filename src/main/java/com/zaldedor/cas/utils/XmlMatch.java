/*
 * Pulls element text out of XML with regular expressions rather than a parser, matching tag names
 * literally and ignoring case.
 */
package com.zaldedor.cas.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads single values out of small XML texts such as licences and update meta info.
 */
public final class XmlMatch {

    private XmlMatch() {
    }

    /**
     * The text of the first element &lt;tag&gt;, or null when there is none.
     */
    public static String getTag(String tag, String xml) {
        // Attributes after the tag name are allowed, and the text stops at the first matching
        // close tag. For example, getTag("v", "<v a='1'> 2 </v>") gives "2".
        return first("<" + Pattern.quote(tag) + "(?:\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + "\\s*>", xml);
    }

    /**
     * The text of the first element &lt;tag name="name"&gt;, or null when there is none.
     */
    public static String getTagWithName(String tag, String name, String xml) {
        return first("<" + Pattern.quote(tag) + "\\s[^>]*name\\s*=\\s*[\"']" + Pattern.quote(name) + "[\"'][^>]*>(.*?)</"
                + Pattern.quote(tag) + "\\s*>", xml);
    }

    private static String first(String regex, String xml) {
        if (xml == null) {
            return null;
        }
        Matcher m = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(xml);
        // DOTALL lets the text span lines. The result is trimmed, and a null xml gives null.
        return m.find() ? m.group(1).trim() : null;
    }
}
