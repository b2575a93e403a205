/*
 * Renders the app's settings as HTML pages, with the builder constructed in APP mode.
 * renderSettings lists every item of the settings tree, and renderRadioList shows the choices of
 * one list item as radio buttons. Both follow the same order: reset, a head whose style block
 * holds the font faces and the settings markers' CSS, the body content, a script, then closeBody
 * and closeHtml. Each element id is a two-character prefix plus a position: I-, C- and S- for
 * items, L- and R- for list entries. The scripts strip the prefix to get the position back and
 * navigate to a prefixed target.
 */
package org.renvaren.app.lib.common.html;

import java.util.Arrays;

import org.renvaren.app.lib.common.AbstractAppConfig;
import org.renvaren.app.lib.common.AppState;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.settings.Language;
import org.renvaren.app.lib.common.settings.styles.StyleSheet;
import org.renvaren.app.lib.common.settings.tree.SettingsItemType;
import org.renvaren.app.lib.common.settings.tree.SettingsListItem;
import org.renvaren.app.lib.common.settings.styles.LineMode;
import org.renvaren.app.lib.common.settings.styles.Marker;

public class SettingsPage extends HtmlBuilder {
    /**
     * Supplies the root config, which gives the theme, fonts, markers, current language and
     * settings tree.
     */
    private AbstractAppConfig app;

    public SettingsPage(AbstractAppConfig app) {
        this.app = app;
    }

    /** An interface text of the settings tree (a translation key) as the app shows it; the app looks up its translation */
    protected String localize(String key) {
        // Returns the key unchanged here. Because the method is protected, a subclass can return
        // the translated text instead.
        return key;
    }

    /**
     * A dark theme gets white images and a light theme black ones. The same names go into the page
     * markup and into changeCheckbox, so both show the same images.
     */
    private String checkboxImage(boolean isChecked) {
        String img;
        if (app.getRootConfig().isDarkTheme()) {
            if (isChecked) {
                img = "ic_checkbox_24_white.png";
            } else {
                img = "ic_checkbox_outline_24_white.png";
            }
        } else {
            if (isChecked) {
                img = "ic_checkbox_24_black.png";
            } else {
                img = "ic_checkbox_outline_24_black.png";
            }
        }
        return img;
    }

    /**
     * Chooses by theme in the same way as checkboxImage, for the markup and for changeRadioButton.
     */
    private String radioImage(boolean isChecked) {
        String img;
        if (app.getRootConfig().isDarkTheme()) {
            if (isChecked) {
                img = "ic_radio_button_checked_24_white.png";
            } else {
                img = "ic_radio_button_unchecked_24_white.png";
            }
        } else {
            if (isChecked) {
                img = "ic_radio_button_checked_24_black.png";
            } else {
                img = "ic_radio_button_unchecked_24_black.png";
            }
        }
        return img;
    }

    /**
     * The body.settings marker is given the current language's font family before any CSS is
     * written. The change is made on the marker object itself, so it stays after this call. Only
     * markers that are neither hidden nor blank and whose selector contains "settings" are
     * written, for example "body.settings".
     */
    private void appendSettingsContent() {
        AppState rootConfig = app.getRootConfig();
        // The font faces go into the body buffer, inside the <style> block that the caller opened.
        appendFontFaces(
                rootConfig.getFonts(),
                this.getFontFolder(),
                rootConfig.isLoaded(),
                this.getBodyBuilder());
        StyleSheet sheet = rootConfig.getStylesheet();
        String theme = rootConfig.getTheme();
        LineMode mode = LineMode.SINGLE_LINE;
        Marker m = rootConfig.getMarkers().getMarker("body.settings");
        if (m != null) {
            Language lse = rootConfig.getCurrentLanguageEntry();
            if (lse != null) {
                m.setProperty("font-family", lse.getFontFamily());
            }
        }

        for (Marker marker : rootConfig.getMarkers()) {
            if ((!marker.isHidden() && !marker.isBlank()) && marker.getSelector().contains("settings")) {
                // toCss gets the cleared scratch buffer to work in, and its result is written as
                // one line.
                addLine(marker.toCss(sheet, theme, mode, this.resetScratch()));
            }
        }
    }

    /**
     * onClickItem climbs from the clicked node to the nearest element that has an id, then drops
     * the two-character prefix. A click on image C-3 or summary S-3 therefore gives 3, just as
     * item I-3 does, and the page navigates to "I-3". changeCheckbox and changeSummary update one
     * item's C- image or S- text by index. The final loop attaches the handler to every div whose
     * class contains "settings-item".
     */
    private void appendCheckboxScript() {
        addLine("function onClickItem(e) {");
        addLine("    var target = e.target;");
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    index = target.id.substring(2);");
        addLine("    window.location.href = 'I-' + index;");
        addLine("}");
        addLine("");
        addLine("function changeCheckbox(index, value) {");
        addLine("    var el = document.getElementById('C-' + index)");
        addLine("    if (value) {");
        addLine("        el.src = '" + checkboxImage(true) + "';");
        addLine("    }");
        addLine("    else {");
        addLine("        el.src = '" + checkboxImage(false) + "';");
        addLine("    }");
        addLine("}");
        addLine("");
        addLine("function changeSummary(index, value) {");
        addLine("    var el = document.getElementById('S-' + index)");
        addLine("    el.innerHTML = value;");
        addLine("}");
        addLine("");
        addLine("els = document.getElementsByTagName('div');");
        addLine("");
        addLine("for (var i = 0; i < els.length; i++) {");
        addLine("    if (els[i].className.indexOf('settings-item') >= 0) {");
        addLine("        els[i].addEventListener('click', onClickItem, false);");
        addLine("    }");
        addLine("}");
        addLine("");
    }

    /**
     * The index comes from L-n or R-n and is compared with each img position using JavaScript's
     * loose ==, so the string "2" matches 2. This relies on the R- images being the page's only
     * img elements, in order. All buttons are redrawn first, and navigation to "L-" plus the index
     * runs after a 100 ms timeout.
     */
    private void appendRadioScript() {
        addLine("function onClickItem(e) {");
        addLine("    var target = e.target;");
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    index = target.id.substring(2);");
        addLine("    els = document.getElementsByTagName('img');");
        addLine("");
        addLine("    for (var i = 0; i < els.length; i++) {");
        addLine("        isChecked = (i == index);");
        addLine("        changeRadioButton(i, isChecked);");
        addLine("    }");
        addLine("    window.setTimeout(function(){onItemSelected(index)}, 100);");
        addLine("}");
        addLine("");
        addLine("function onItemSelected(index) {");
        addLine("    window.location.href = 'L-' + index;");
        addLine("}");
        addLine("");
        addLine("function changeRadioButton(index, value) {");
        addLine("    var el = document.getElementById('R-' + index)");
        addLine("    if (value) {");
        addLine("        el.src = '" + radioImage(true) + "';");
        addLine("    }");
        addLine("    else {");
        addLine("        el.src = '" + radioImage(false) + "';");
        addLine("    }");
        addLine("}");
        addLine("");
        addLine("els = document.getElementsByTagName('div');");
        addLine("");
        addLine("for (var i = 0; i < els.length; i++) {");
        addLine("    if (els[i].className.indexOf('settings-list-entry') >= 0) {");
        addLine("        els[i].addEventListener('click', onClickItem, false);");
        addLine("    }");
        addLine("}");
        addLine("");
    }

    /**
     * Entry names and values are paired by position: entries[i] is checked when entryValues[i]
     * equals the selected value, so entryValues must be at least as long as entries. Each entry
     * becomes div L-i, holding image R-i and the escaped name.
     */
    public String renderRadioList(SettingsListItem item) {
        this.reset();
        this.openHead();
        addLine("<style>");
        appendSettingsContent();
        addLine("</style>");
        this.closeHead();
        this.openBody("settings-list");
        // The title is localized first and then escaped, so the translated text is what gets
        // escaped.
        addLine(this.wrapDiv("settings-list-title", this.escapeHtml(localize(item.getTitle()))));

        int i = 0;
        for (String name : item.getEntries()) {
            String entry = this.escapeHtml(localize(name));
            addLine(this.openDiv("settings-list-entry", "L-" + Integer.toString(i)));
            addLine(this.openDivNoId("settings-radio-left"));
            // Example: values {s, m, l} with "m" selected give a checked image only for R-1.
            String img = this.radioImage(item.getEntryValues()[i].equals(item.getSelected()));
            img = "<img id=\"R-" + Integer.toString(i) + "\" src=\"" + img + "\" />";
            addLine("<span>" + img + "</span>");
            addLine(closeDivTag());
            addLine(this.wrapDiv("settings-list-entry-name", entry));
            addLine(this.closeDivTag());
            i++;
        }

        addLine("<script>");
        this.appendRadioScript();
        addLine("</script>");
        this.closeBody();
        this.closeHtml();

        return getBody();
    }

    /**
     * Walks the settings tree in order and numbers the items from 0, so ids I-i, C-i and S-i match
     * the index that the script sends back.
     */
    public String renderSettings() {
        boolean isFirst;
        int i = 0;
        String lastCategory = "";
        String cat;

        this.reset();
        this.openHead();
        addLine("<style>");
        appendSettingsContent();
        addLine("</style>");
        this.closeHead();
        this.openBody("settings");
        isFirst = true;
        for (SettingsListItem item : app.getRootConfig().getSettingsTree()) {
            // An item with no selection gets its default value set on the item itself, so the
            // summary below and any later render see that value.
            if (!item.hasSelected()) {
                item.setSelected(item.getDefaultValue());
            }

            if (item.hasCategory()) {
                cat = item.getCategory();
            } else {
                cat = "";
            }
            // A header is written only when a non-empty category differs from the last one shown.
            // For A and B in X, C with no category, then D in X, one X header comes before A. C
            // leaves lastCategory at X, so D gets no new header.
            if (StringUtils.isNotEmpty(cat) && !cat.equals(lastCategory)) {
                addLine(this.wrapDiv("settings-category", this.escapeHtml(localize(cat))));
                lastCategory = cat;
                isFirst = true;
            }

            boolean isCheckbox = item.getType() == SettingsItemType.CHECKBOX;

            // Only the page's first item, or the first item after a header, lacks the separator
            // class. Checkbox items also get "checkbox".
            String cls = isFirst ? "settings-item" : "settings-item settings-separator";
            if (isCheckbox) {
                cls += " checkbox";
            }

            addLine(this.openDiv(cls, "I-" + Integer.toString(i)));

            if (isCheckbox) {
                addLine(this.openDivNoId("settings-checkbox-right"));
                String img = this.checkboxImage(item.getCheckboxValue());
                img = "<img id=\"C-" + Integer.toString(i) + "\" src=\"" + img + "\" />";
                addLine("<span>" + img + "</span>");
                addLine(closeDivTag());
            }
            addLine(this.wrapDiv("settings-title", this.escapeHtml(localize(item.getTitle()))));
            String summary = null;
            // A given summary is escaped but not localized. A LIST item without a summary shows
            // the entry at the selected value's position: values {s, m, l}, entries {Small,
            // Medium, Large} and selection "m" give "Medium". A value not in the list is shown as
            // it is.
            if (item.hasSummary()) {
                summary = this.escapeHtml(item.getSummary());
            } else if (item.getType() == SettingsItemType.LIST) {
                // the name of the entry selected, as its list of choices shows it
                int index = Arrays.asList(item.getEntryValues()).indexOf(item.getSelected());
                summary = this.escapeHtml(index >= 0 ? localize(item.getEntries()[index]) : item.getSelected());
            }
            // No div is written for a null or empty summary, so that item has no S-i element for
            // changeSummary.
            if (StringUtils.isNotEmpty(summary)) {
                addLine(this.createDiv("settings-summary", "S-" + Integer.toString(i), summary));
            }
            addLine(this.closeDivTag());
            isFirst = false;
            ++i;
        }
        addLine("<script>");
        appendCheckboxScript();
        addLine("</script>");

        this.closeBody();
        this.closeHtml();

        return getBody();
    }
}
