/*
 * Static string helpers for cleaning data text, checking property and event names, and taking a
 * file name from a slash-separated path.
 */
package cn.thinkingdata.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern keyUselessPattern = Pattern.compile("\r|\n|\t|/|,");
    private static final Pattern dataUselessPattern = Pattern.compile("\r|\n|\t");
    private static final Pattern propertyPattern = Pattern.compile("^[0-9a-zA-Z_]{1,50}\\z");
    private static final Pattern eventNamePattern = Pattern.compile("^[0-9a-zA-Z_]{1,50}\\z");

    public static String replaceIllegalCharsInDataStr(String rawStr, String replaceStr) {
        // Each CR, LF or tab is replaced on its own, e.g. "a\r\nb" with " " gives "a  b".
        Matcher matcher = dataUselessPattern.matcher(rawStr);
        return matcher.replaceAll(replaceStr);
    }

    public static boolean isPropertyValid(String property) {
        if (property == null) {
            return false;
        } else {
            // Valid means 1 to 50 ASCII letters, digits or underscores; \z also rejects a trailing
            // line break.
            Matcher matcher = propertyPattern.matcher(property);
            return matcher.find();
        }
    }

    public static boolean isEventNameValid(String eventName) {
        if (eventName == null) {
            return false;
        } else {
            // Event names follow the same rule as property names.
            Matcher matcher = eventNamePattern.matcher(eventName);
            return matcher.find();
        }
    }

    public static String getFileNameByPath(String path) {
        // E.g. "logs/app.log" gives "app.log", a path ending in / gives an empty string, and a
        // path without a slash is returned whole.
        int indexOfSlash = path.lastIndexOf("/");
        if (indexOfSlash < 0) {
            return path;
        } else {
            return path.substring(indexOfSlash + 1);
        }
    }

}
