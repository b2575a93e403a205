package org.renvaren.app.lib.common.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** String helpers used throughout the app */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static String nullToEmpty(String text) {
        return text != null ? text : "";
    }

    /** Returns whether the text is a whole number (optionally signed) */
    public static boolean isInteger(String text) {
        return text != null && text.trim().matches("[-+]?\\d+");
    }

    /** Returns the text as a whole number, or 0 if it is not one */
    public static int toInt(CharSequence text) {
        try {
            return text != null ? Integer.parseInt(text.toString().trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Returns the first run of digits in the text as a number ("div.hlp3" gives 3, "G-2-5" gives 2), or 0 */
    public static int parseNumber(CharSequence text) {
        List<String> numbers = findNumbers(text);
        return numbers.isEmpty() ? 0 : toInt(numbers.get(0));
    }

    /** Returns the last run of digits in the text as a number ("G-2-5" gives 5), or 0 */
    public static int parseLastNumber(CharSequence text) {
        List<String> numbers = findNumbers(text);
        return numbers.isEmpty() ? 0 : toInt(numbers.get(numbers.size() - 1));
    }

    private static List<String> findNumbers(CharSequence text) {
        List<String> numbers = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int len = text != null ? text.length() : 0;
        for (int i = 0; i <= len; i++) {
            if (i < len && Character.isDigit(text.charAt(i))) {
                sb.append(text.charAt(i));
            } else if (sb.length() > 0) {
                numbers.add(sb.toString());
                sb.setLength(0);
            }
        }
        return numbers;
    }

    public static boolean startsWithDigit(String text) {
        return isNotEmpty(text) && Character.isDigit(text.charAt(0));
    }

    public static String leadingDigits(CharSequence text) {
        int i = 0;
        while (text != null && i < text.length() && Character.isDigit(text.charAt(i)))
            i++;
        return i > 0 ? text.subSequence(0, i).toString() : "";
    }

    public static String removeDigits(CharSequence text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; text != null && i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i)))
                sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    public static boolean isWordChar(char ch) {
        return Character.isLetterOrDigit(ch) || Character.getType(ch) == Character.NON_SPACING_MARK;
    }

    /** Returns whether the id is that of a verse element ("v12", "v3-5", "v12a") */
    public static boolean isWordRef(String id) {
        return id != null && id.matches("v\\d.*");
    }

    /** Returns whether the id is that of a phrase within a verse ("v12a") */
    public static boolean isPhraseId(String id) {
        return isWordRef(id) && Character.isLetter(id.charAt(id.length() - 1));
    }

    /** Returns the verse id for a phrase id ("v12a" gives "v12") */
    public static String toVerseId(String id) {
        int end = id.length();
        while (end > 1 && Character.isLetter(id.charAt(end - 1)))
            end--;
        return id.substring(0, end);
    }

    /** Returns the numbers in the text separated by spaces or commas */
    public static List<Float> parseFloats(String text) {
        List<Float> values = new ArrayList<>();
        if (isNotEmpty(text)) {
            for (String item : text.trim().split("[\\s,]+")) {
                try {
                    values.add(Float.parseFloat(item));
                } catch (NumberFormatException e) {
                    // items that are not numbers are skipped
                }
            }
        }
        return values;
    }

    /** Unicode NFC normalization */
    public static String normalize(String text) {
        return text != null ? Normalizer.normalize(text, Normalizer.Form.NFC) : null;
    }

    /** Replaces the escapes \\uXXXX, \\n, \\t and \\\\ by the characters they stand for */
    public static String unescape(String text) {
        if (text == null || text.indexOf('\\') < 0)
            return text;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            char next = (i + 1 < text.length()) ? text.charAt(i + 1) : 0;
            if (ch == '\\' && next == 'u' && i + 6 <= text.length() && text.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else if (ch == '\\' && (next == 'n' || next == 't' || next == '\\')) {
                sb.append(next == 'n' ? '\n' : next == 't' ? '\t' : '\\');
                i++;
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String removeSpaces(String text) {
        return text.replaceAll("\\s", "");
    }

    public static String removeBom(String text) {
        return (text != null && text.startsWith("\uFEFF")) ? text.substring(1) : text;
    }

    /** Escapes a regex replacement, keeping $n group references */
    public static String quoteReplacement(String text) {
        return text.replace("\\", "\\\\").replaceAll("\\$(?!\\d)", "\\\\\\$");
    }

    public static String left(String text, int count) {
        return text.substring(0, Math.max(0, Math.min(count, text.length())));
    }

    /** Pads the text with spaces on the left to the given width */
    public static String padLeft(String text, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < width; i++)
            sb.append(' ');
        return sb.append(text).toString();
    }

    /** Pads the number with zeros on the left to the given width */
    public static String padNumber(int number, int width) {
        String text = Integer.toString(number);
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < width; i++)
            sb.append('0');
        return sb.append(text).toString();
    }

    /** Splits the text at each separator (no regex) */
    public static List<String> split(String text, char separator) {
        List<String> items = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                items.add(text.substring(start, i));
                start = i + 1;
            }
        }
        return items;
    }

    /** Splits the text into lines (\n or \r\n) */
    public static List<String> splitLines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : split(text, '\n'))
            lines.add(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
        return lines;
    }

    public static String join(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0)
                sb.append(separator);
            sb.append(item);
        }
        return sb.toString();
    }

    /** Formats milliseconds as m:ss (or h:mm:ss) */
    public static String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        return (hours > 0 ? hours + ":" + padNumber(minutes, 2) : Integer.toString(minutes)) + ":" + padNumber(seconds % 60, 2);
    }

    public static String formatByteSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    /** Returns the last segment of a path */
    public static String getFileName(String path) {
        int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(pos + 1);
    }

    /** Returns the file extension without the dot, or "" if there is none */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    public static String removeFileExtension(String path) {
        String ext = getFileExtension(path);
        return ext.isEmpty() && !path.endsWith(".") ? path : path.substring(0, path.length() - ext.length() - 1);
    }

    /** Replaces characters that are not safe in file names by '_' */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    /** Returns the path with '/' separators and no trailing '/' ("" for null) */
    public static String normalizePath(String path) {
        String result = nullToEmpty(path).trim().replace('\\', '/');
        while (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }
}
