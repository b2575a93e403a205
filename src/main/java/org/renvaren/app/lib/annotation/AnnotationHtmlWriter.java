/*
 * Renders annotations as HTML pages and as plain text, and filters and sorts annotation lists.
 * renderAnnotations writes a head with marker CSS, per-project and per-book font rules, and item
 * and dropdown styles. It then writes one block per annotation, each with a numbered id, and
 * finally a script that turns clicks into navigation to prefixed links such as "I-3".
 * renderAnnotation writes a page for a single annotation with an edit link. Both render methods
 * call reset on the inherited builder first, so a writer produces one page at a time, and the
 * result is read back with getBody.
 */
package org.renvaren.app.lib.annotation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.html.OutputMode;
import org.renvaren.app.lib.common.settings.LanguageList;
import org.renvaren.app.lib.common.settings.styles.LineMode;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.app.lib.common.settings.styles.StyleSheet;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Verse;
import org.renvaren.app.lib.document.VerseRef;
import org.renvaren.app.lib.html.TextMarkupStripper;
import org.renvaren.app.lib.layout.ProjectContext;
import org.renvaren.app.lib.layout.ReaderSettings;
import org.renvaren.app.lib.core.words.Term;
import org.renvaren.app.lib.core.words.TermList;
import org.renvaren.app.lib.usfm.convert.StyleCategory;
import org.renvaren.app.lib.usfm.convert.StyleMap;

public class AnnotationHtmlWriter extends TextMarkupStripper {
    private Project project;
    private Locale locale;
    /**
     * Read once from the preference store at construction, with a default of 0, so a later change
     * to the preference only affects writers created afterwards.
     */
    private final int layoutDirection;

    public AnnotationHtmlWriter(Project project) {
        this.project = project;
        // Dates are formatted in the default locale captured here, not the locale at the time of
        // formatting.
        locale = Locale.getDefault();
        layoutDirection = project.getRootConfig().getPrefStore().getInt(
                "current-layout-direction",
                0);
    }

    // An interface text in the interface language, from the app definition's translations; else its key
    private String localize(String key) {
        LanguageList texts = project.getRootConfig().getTranslations();
        String text = texts.getText(texts.getDefaultLanguage(), key);
        return (text != null) ? text : key;
    }

    private String getMenuIconName() {
        return project.getRootConfig().isDarkTheme() ? "ic_dots_vertical_24_white.png" : "ic_dots_vertical_24_black.png";
    }

    private String getNoteIconName() {
        return project.getRootConfig().isDarkTheme() ? "ic_note_24_white.png" : "ic_note_24_black.png";
    }

    private void writeFontStyles() {
        ProjectContext context = project.getRootConfig();
        // Font-face declarations go straight into the body builder ahead of the marker rules,
        // inside the style block the caller has opened.
        appendFontFaces(context.getFonts(),
                getFontFolder(),
                context.isLoaded(),
                getBodyBuilder());

        // 1. Write styles
        StyleSheet styleSheet = context.getStylesheet();
        String theme = context.getTheme();
        // mode is inherited; HTML output gets multi-line CSS rules, and any other mode gets
        // single-line rules.
        LineMode lineMode = (mode == OutputMode.HTML) ? LineMode.MULTI_LINE : LineMode.SINGLE_LINE;
        for (Marker marker: context.getMarkers()) {
            // Hidden and blank markers produce no CSS.
            if (!marker.isHidden() && !marker.isBlank()) {
                addLine(marker.toCss(styleSheet,
                                           theme,
                                           lineMode,
                                           resetScratch()));
            }
        }

        // 2. Write font overrides
        for (Project2 p: project.getProjects()) {
            ReaderSettings collectionSettings = p.getReaderSettings();
            writeFontRule("div.annotation-item-reference", styleSheet, theme, p, null, collectionSettings);
            writeFontRule("div.annotation-item-title", styleSheet, theme, p, null, collectionSettings);
            writeFontRule("div.annotation-item-text", styleSheet, theme, p, null, collectionSettings);

            for (Document doc: p.getBooks()) {
                ReaderSettings bookSettings = doc.getReaderSettings();
                if (!bookSettings.isEnabled()) {
                    writeFontRule("div.annotation-item-reference", styleSheet, theme, p, doc, bookSettings);
                    writeFontRule("div.annotation-item-title", styleSheet, theme, p, doc, bookSettings);
                    writeFontRule("div.annotation-item-text", styleSheet, theme, p, doc, bookSettings);
                }
            }
        }
        // The float and align classes used by writeItem are written after the font rules, in the
        // same style block.
        writeItemStyles();
    }

    private void writeScript() {
        addLine("function onClickItem(e) {");
        addLine("    var target = e.target;");
        // Climbs from the clicked element to the nearest ancestor that has an id. For item content
        // this is the item block with its numeric id, and the script navigates to "I-" plus that
        // id, the same link as the first menu entry.
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    window.location.href = 'I-' + target.id;");
        addLine("}");
        addLine("");
        // Only reference, title and text divs get the click handler, so clicks on the icon, the
        // menu or the date do not navigate.
        addLine("els = document.getElementsByTagName('div');");
        addLine("");
        addLine("for (var i = 0; i < els.length; i++) {");
        addLine("    if ((els[i].className.indexOf('annotation-item-text') >= 0) || (els[i].className.indexOf('annotation-item-title') >= 0) || (els[i].className.indexOf('annotation-item-reference') >= 0)) {");
        addLine("        els[i].addEventListener('click', onClickItem, false);");
        addLine("    }");
        addLine("}");
        addLine("");
        // Toggles one item's menu: every open menu is closed first, and this one is reopened only
        // if it was closed before the click.
        addLine("function onShowDropdownMenu(id) {");
        addLine("    var el = document.getElementById(\"menu-\" + id);");
        addLine("    var isShowing = el.className.indexOf('show') >= 0");
        addLine("");
        addLine("    closeDropdownMenus();");
        addLine("");
        addLine("    if (!isShowing) {");
        addLine("        el.className = 'dropdown-content show';");
        addLine("    };");
        addLine("}");
        addLine("");
        // A click anywhere except on a menu button or its image closes all menus.
        addLine("window.onclick = function(event) {");
        addLine("    if (!event.target.matches('.dropbtn') && !event.target.matches('.dropbtn-image')) {");
        addLine("        closeDropdownMenus();");
        addLine("   }");
        addLine("}");
        addLine("");
        addLine("function closeDropdownMenus() {");
        addLine("    var dropdowns = document.getElementsByClassName(\"dropdown-content\");");
        addLine("");
        addLine("    for (var i = 0; i < dropdowns.length; i++) {");
        addLine("        var openDropdown = dropdowns[i];");
        addLine("        if (openDropdown.className.indexOf('show') > 0) {");
        addLine("            openDropdown.className = 'dropdown-content';");
        addLine("        }");
        addLine("    }");
        addLine("}");
        addLine("");
        // Appends the hidden class, which the dropdown styles map to display none.
        addLine("function hideAnnotation(id) {");
        addLine("    document.getElementById(id).className = document.getElementById(id).className + ' hidden';");
        addLine("}");
    }

    private void writeDropdownStyles() {
        addLine(".dropbtn { color: gray; border: none; cursor: pointer; }");
        addLine(".dropbtn:hover, .dropbtn:focus { }");
        // In right-to-left layout the menu button floats left and its menu is anchored from the
        // left edge; otherwise both use the right side.
        addLine(".dropdown { float: " + (isRightToLeft() ? "left" : "right") + "; position: relative; display: inline-block; }");
        addLine(".dropdown-content { display: none; position: absolute; " + (isRightToLeft() ? "left" : "right") + ": 12px; background-color: #f9f9f9; min-width: 160px; box-shadow: 0px 8px 16px 0px rgba(0,0,0,0.2); z-index: 1; }");
        addLine(".dropdown-content a { color: black; padding: 12px 16px; text-decoration: none; display: block; }");
        addLine(".dropdown-content a:hover { background-color: #f1f1f1; }");
        addLine(".show { display: block; }");
        addLine(".hidden { display: none; }");
    }

    private void writeItemStyles() {
        addLine(".annotation-float-left { float: left; overflow:hidden; }");
        addLine(".annotation-float-right { float: right; overflow:hidden; }");
        addLine(".annotation-align-left { text-align: left; }");
        addLine(".annotation-align-right { text-align: right; }");
        addLine(".annotation-item-content-block { overflow:hidden; margin-left: 4px; margin-right: 4px; }");
    }

    private String formatDate(Date date) {
        // A new formatter is made per call. It gives a two-digit day, the month abbreviation in
        // the captured locale, and a four-digit year.
        SimpleDateFormat annotationDateFormat = new SimpleDateFormat("dd MMM yyyy", locale);
        return annotationDateFormat.format(date);
    }

    /**
     * Concatenates the stripped text of a verse's markers for verses fromVerse to toVerse
     * inclusive, separated by single spaces. verseNum follows the latest "v" marker, so markers
     * before the first one count as verse 0. Section headings and major titles are left out. For
     * example, a range of 4 to 4 takes only the markers from the "v" marker valued 4 up to the
     * next "v" marker.
     */
    private String buildVerseText(Verse verse, int fromVerse, int toVerse) {
        StyleMap styleMap = project.getRootConfig().getStyleMap();
        StringBuilder sb = new StringBuilder();
        int verseNum = 0;
        for (org.renvaren.app.lib.document.Annotation element: verse.getMarkers()) {
            if (element.getKey().equals("v")) {
                verseNum = StringUtils.parseNumber(element.getValue());
            }
            if (verseNum >= fromVerse && verseNum <= toVerse) {
                EnumSet<StyleCategory> categories = styleMap.categoriesFor(element.getKey());
                if (element.hasText()) {
                    if (!categories.contains(StyleCategory.SECTION_HEADING) && !categories.contains(StyleCategory.MAJOR_TITLE)) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(stripAll(element.getText()));
                    }
                }
            }
        }
        return sb.toString();
    }

    private String getReferenceText(VerseRef location) {
        // The collection is null when the prefix matches no project, and it is passed to
        // formatReference as is.
        Project2 bookCollection = project.getProject(location.getPrefix());
        return project.formatReference(bookCollection, location);
    }

    /**
     * Adds project and book variants to the base class. For example, ("annotation-item-text", "P",
     * "B") gives "annotation-item-text annotation-item-text-bcP annotation-item-text-bcP-bkB". An
     * empty project code drops the project variant, and an empty book code drops the book variant.
     */
    private String buildItemClass(String className, String projectCode, String bookCode) {
        String baseClass = className;
        if (StringUtils.isNotEmpty(projectCode)) {
            baseClass = baseClass + " " + className + "-bc" + projectCode;
        }
        if (StringUtils.isNotEmpty(bookCode)) {
            baseClass = baseClass + " " + className + "-bc" + projectCode + "-bk" + bookCode;
        }
        return baseClass;
    }

    /**
     * Type icons and color swatches sit on the start side of the reading direction.
     */
    private String getFloatClass() {
        return isRightToLeft() ? "annotation-float-right" : "annotation-float-left";
    }

    /**
     * The item menu sits on the end side, opposite the type icon.
     */
    private String getOppositeFloatClass() {
        return isRightToLeft() ? "annotation-float-left" : "annotation-float-right";
    }

    private String getEditButtonClass() {
        return isRightToLeft() ? "annotation-float-left" : "annotation-float-right";
    }

    /**
     * Dates align to the end side: right in left-to-right layout, left in right-to-left.
     */
    private String getAlignClass() {
        return isRightToLeft() ? "annotation-align-left" : "annotation-align-right";
    }

    // A layout direction of 1 means right-to-left
    private boolean isRightToLeft() {
        return layoutDirection == 1;
    }

    private String getEditIconName() {
        return project.getRootConfig().isDarkTheme() ? "ic_edit_24_white.png" : "ic_edit_24_black.png";
    }

    /**
     * Writes one CSS rule for a class scoped to a project, and also to a book when document is
     * non-null. For example, class div.annotation-item-title with project "P" and book short title
     * "B" gives the selector div.annotation-item-title-bcP-bkB. If the settings' format defines a
     * marker for the class, that marker supplies the declarations. Otherwise the rule sets the
     * font family and aligns the text right or left according to the settings' direction.
     */
    private void writeFontRule(String className, StyleSheet styleSheet, String theme, Project2 bookCollection, Document document, ReaderSettings readerSettings) {
        Marker m = readerSettings.getFormat().getMarker(className);
        String collectionId = bookCollection.getId();
        String fullClassName = className + "-bc" + collectionId + ((document != null) ? "-bk" + document.getShortTitle() : "");
        if (m != null) {
            addLine(fullClassName + " { " +
                    m.toStyleRule(styleSheet,
                            theme,
                            LineMode.SINGLE_LINE) + " }");
        } else {
            String fontStyle = "font-family: " + readerSettings.getFontFamily() + ";";
            if (readerSettings.isRightToLeft()) {
                fontStyle = fontStyle + " text-align: right;";
            } else {
                fontStyle = fontStyle + " text-align: left;";
            }
            addLine(fullClassName + " { " + fontStyle + " }");
        }
    }

    /**
     * Adds the reference, title and text in that order, each only when present. The date is added
     * last, and only for one-line output.
     */
    private void addAnnotationText(List<String> list, Annotation annotation, boolean isOneLine) {
        if (annotation.hasLocation()) {
            list.add(getReferenceText(annotation.getLocation()));
        }
        if (annotation.hasTitle()) {
            list.add(annotation.getTitle());
        }
        if (annotation.hasText()) {
            list.add(annotation.getText());
        }
        if (isOneLine) {
            if (annotation.hasDate()) {
                list.add(formatDate(annotation.getDate()));
            }
        }
    }

    /**
     * Writes one item block whose id is annotationId. The same id names its menu, as "menu-" plus
     * the id, and ends every menu link, which lets the page script and the link handler find the
     * item. The block holds the type icon or color swatch, the menu, a content block with
     * reference, title and text, and then the date.
     */
    private void writeItem(Annotation annotation, String annotationId) {
        addLine("<div id=\"" + annotationId + "\" class=\"annotation-item-block\">");
        String floatClass = getFloatClass();
        switch (annotation.getType()) {
            case HIGHLIGHT:
                // A highlight swatch gets the class "hlp" followed by the stored color text; for
                // example, color "2" gives hlp2. Its look comes from whatever CSS rule defines
                // that class.
                addLine(openDivNoId("annotation-item-color hlp" + annotation.getColor() + " " + floatClass));
                addLine(closeDivTag());
                break;
            case BOOKMARK:
                addLine(openDivNoId("annotation-item-icon " + floatClass));
                addLine("<span>" + "<img src=\"ic_bookmark_24_red.png\" />" + "</span>");
                addLine(closeDivTag());
                break;
            case NOTE:
                addLine(openDivNoId("annotation-item-icon " + floatClass));
                String noteTag = "<img src=\"" + getNoteIconName() + "\" />";
                addLine("<span>" + noteTag + "</span>");
                addLine(closeDivTag());
                break;
        }
        addLine(openDivNoId("annotation-item-menu " + getOppositeFloatClass()));
        String menuTag = "<img class=\"dropbtn-image\" src=\"" + getMenuIconName() + "\" />";
        addLine("<span onclick=\"onShowDropdownMenu('" + annotationId + "')\" class=\"dropbtn\">" + menuTag + "</span>");
        addLine("<div id=\"menu-" + annotationId + "\" class=\"dropdown-content\">");
        addLine("  <a href=\"I-" + annotationId + "\">" + escapeHtml(localize("Annotation_Menu_View")) + "</a>");
        // Only notes get an Edit entry; every type gets View, Share and Delete.
        if (annotation.getType() == AnnotationType.NOTE) {
            addLine("  <a href=\"E-" + annotationId + "\">" + escapeHtml(localize("Annotation_Menu_Edit")) + "</a>");
        }
        addLine("  <a href=\"S-" + annotationId + "\">" + escapeHtml(localize("Annotation_Menu_Share")) + "</a>");
        addLine("  <a href=\"D-" + annotationId + "\">" + escapeHtml(localize("Annotation_Menu_Delete")) + "</a>");
        addLine(closeDivTag());
        addLine(closeDivTag());
        addLine(openDivNoId("annotation-item-content-block"));
        // Without a location, the project and book codes stay empty, so the title and text divs
        // get only their base class.
        Project2 bookCollection = null;
        String projectIdSection = "";
        String bookShortTitleSection = "";
        if (annotation.hasLocation()) {
            bookCollection = project.getProject(annotation.getLocation().getPrefix());
            projectIdSection = (bookCollection != null) ? bookCollection.getId() : "";
            bookShortTitleSection = annotation.getLocation().getBook();
        }
        if (annotation.hasLocation()) {
            addLine(openDivNoId(buildItemClass("annotation-item-reference", projectIdSection, bookShortTitleSection)));
            addLine(project.formatReference(bookCollection, annotation.getLocation()));
            addLine(closeDivTag());
        }
        if (annotation.hasTitle()) {
            addLine(openDivNoId(buildItemClass("annotation-item-title", projectIdSection, bookShortTitleSection)));
            // The user-entered title and text are HTML-escaped before output.
            addLine(escapeHtml(annotation.getTitle()));
            addLine(closeDivTag());
        }
        if (annotation.hasText()) {
            addLine(openDivNoId(buildItemClass("annotation-item-text", projectIdSection, bookShortTitleSection)));
            addLine(escapeHtml(annotation.getText()));
            addLine(closeDivTag());
        }
        // Closes the content block, so the date that follows sits outside it, below the floated
        // icon and menu.
        addLine(closeDivTag());
        if (annotation.hasDate()) {
            addLine(openDivNoId("annotation-item-date " + getAlignClass()));
            addLine(formatDate(annotation.getDate()));
            addLine(closeDivTag());
        }
        addLine(closeDivTag());
    }

    /**
     * Writes a page for one annotation with the shared styles, an edit link to "A-0", and then the
     * reference and text in their base classes. The title and date are not shown on this page.
     */
    public String renderAnnotation(Annotation annotation) {
        reset();
        openHead();
        addLine("<style>");
        writeFontStyles();
        addLine("</style>");
        closeHead();

        openBody("annotation-note");
        addLine(openDivNoId("annotation-edit-button " + getEditButtonClass()));
        String editTag = "<img src=\"" + getEditIconName() + "\" />";
        addLine("<a href=\"A-0\">" + editTag + "</a>");
        addLine(closeDivTag());
        if (annotation.hasLocation()) {
            addLine(openDivNoId("annotation-item-reference"));
            addLine(getReferenceText(annotation.getLocation()));
            addLine(closeDivTag());
        }
        if (annotation.hasText()) {
            addLine(openDivNoId("annotation-item-text"));
            addLine(escapeHtml(annotation.getText()));
            addLine(closeDivTag());
        }
        closeBody();
        closeHtml();

        return getBody();
    }

    /**
     * Joins the lines from addAnnotationText with newlines.
     */
    public String getAnnotationText(Annotation annotation, boolean isOneLine) {
        ArrayList<String> text = new ArrayList<String>();
        addAnnotationText(text, annotation, isOneLine);
        return StringUtils.join(text, "\n");
    }

    /**
     * Item ids are 0, 1, 2 and so on in iteration order. A link such as "D-2" therefore refers to
     * the third annotation of the list passed here, and callers must resolve it against that same
     * order.
     */
    public String renderAnnotations(AnnotationList annotations) {
        reset();
        openHead();
        addLine("<style>");
        writeFontStyles();
        writeDropdownStyles();
        addLine("</style>");
        closeHead();
        openBody("annotations");
        int n = 0;
        for (Annotation annotation: annotations) {
            writeItem(annotation, Integer.toString(n++));
        }
        addLine("<script>");
        writeScript();
        addLine("</script>");
        closeBody();
        closeHtml();

        return getBody();
    }

    /**
     * An empty string is added before each annotation's lines. The flat list starts with "" and
     * has a blank separator between annotations.
     */
    public List<String> getAnnotationTexts(AnnotationList annotations, boolean isOneLine) {
        List<String> texts = new ArrayList<String>();
        for (Annotation annotation: annotations) {
            texts.add("");
            addAnnotationText(texts, annotation, isOneLine);
        }
        return texts;
    }

    /**
     * Returns a new list that holds only the requested type, sorted; the input list is not
     * reordered.
     */
    public AnnotationList filterAndSort(AnnotationList annotations, AnnotationType annotationType, AnnotationSortOrder annotationSortOrder) {
        AnnotationList filteredAnnotations = filterByType(annotations, annotationType);
        sortAnnotations(filteredAnnotations, annotationSortOrder);
        return filteredAnnotations;
    }
    /**
     * Sorts the given list in place.
     */
    public void sortAnnotations(AnnotationList annotations, AnnotationSortOrder annotationSortOrder) {
        Collections.sort(annotations, new AnnotationComparator(project, annotationSortOrder));
    }
    /**
     * Parses each term's word as a verse number and replaces the term's text with the text of that
     * single verse. For example, the word "5" takes the markers from the "v" marker valued 5 up to
     * the next one.
     */
    public void assignHighlightText(Verse verse, TermList highlights) {
        for (Term term: highlights) {
            int verseNumber = StringUtils.parseNumber(term.getWord());
            String verseText = buildVerseText(verse, verseNumber, verseNumber);

            term.setText(verseText);
        }
    }

    /**
     * Keeps the matching annotations in their input order.
     */
    private AnnotationList filterByType(AnnotationList annotations, AnnotationType annotationType) {
        AnnotationList filteredAnnotations = new AnnotationList();
        for (Annotation annotation: annotations) {
            if (annotation.getType() == annotationType) {
                filteredAnnotations.add(annotation);
            }
        }
        return filteredAnnotations;
    }
}
