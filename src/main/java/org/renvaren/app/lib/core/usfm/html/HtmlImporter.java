package org.renvaren.app.lib.core.usfm.html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.settings.ContentEntry;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Verse;

// Attaches the HTML files of an HTML-format book to its pages: one file per page.
public class HtmlImporter {
    /**
     * The digits must be followed by no path separator up to the end, so only the file name gives
     * the number; "book2/JHN_003.html" gives 3, not 2.
     */
    private static final Pattern PAGE_NUMBER = Pattern.compile("(\\d+)[^/\\\\]*$");
    private final Document document;

    public HtmlImporter(Document document) {
        this.document = document;
    }

    public static boolean isHtmlFile(String path) {
        String lower = path.toLowerCase();
        return lower.endsWith(".html") || lower.endsWith(".htm");
    }

    // The page number is the first number in the file name ("JHN_003.html" is page 3);
    // a file without one becomes the next page.
    public void importFile(String path, ContentEntry entry) {
        Matcher m = PAGE_NUMBER.matcher(path);
        // A digit run too large for an int makes parseInt throw; with no digits the page takes the
        // number after the current page count.
        int num = m.find() ? Integer.parseInt(m.group(1)) : document.getPages().size() + 1;
        Verse page = document.getOrCreatePage(num);
        page.setFilePath(path);
    }
}
