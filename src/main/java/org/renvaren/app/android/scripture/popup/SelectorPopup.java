/*
 * Shows a popup for picking a book, or a chapter and then optionally a verse, and reports the pick
 * to the hosting activity through OnSelectListener. showBookSelector and showChapterSelector each
 * inflate a layout and size buttons from marker styles, using dp defaults. They fill rows with
 * PopupButtons, add up the popup height and then call showPopup. When the verse selector is
 * enabled, the chapter popup has two tabs: tapping a chapter fills the verse tab through
 * addVerseButtons and switches to it, and selectedChapter carries that chapter to the later verse
 * tap. Touch highlighting compares the finger position with on-screen rectangles that are measured
 * once and cached, and clearing rectsCached after each rebuild of the button lists forces a new
 * measurement.
 */
package org.renvaren.app.android.scripture.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.components.ObservableScrollView;
import org.renvaren.app.android.common.components.PopupButton;
import org.renvaren.app.android.common.components.ScrollViewListener;
import org.renvaren.app.android.common.popup.BasePopup;
import org.renvaren.app.android.common.utils.DisplayUtils;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.adapter.ViewPagerAdapter;
import org.renvaren.app.android.scripture.chapter.FootnoteDialogFragment;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Document2;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.Verse;
import org.renvaren.app.lib.layout.ProjectContext;

public class SelectorPopup extends BasePopup
        implements ScrollViewListener {

    /**
     * Tag put on the chapter-introduction button; bindChapterTap maps it to chapter 0 instead of
     * parsing it as a number.
     */
    private static String INTRO_TAG = "intro";

    /**
     * Sizes below are in dp and are converted with dpToPx where they are used.
     */
    private final int POPUP_PADDING = 8; // dp

    private final int DIVIDER_PADDING = 6; // dp
    private final int ROW_SPACING = 3; // dp
    private final int COLUMN_SPACING = 3; // dp
    /**
     * Fallback sizes that dimension uses when a marker style gives no positive width or height.
     */
    private final int DEFAULT_BUTTON_WIDTH = 50; // dp
    private final int DEFAULT_BUTTON_HEIGHT = 50; // dp
    private final int DEFAULT_TITLE_HEIGHT = 30; // dp
    private final int BUTTON_MARGIN = 2; // dp
    private final int CELL_PADDING = 3; // dp
    private final int DEFAULT_VERSE_WIDTH = 50; // dp
    private final int DEFAULT_VERSE_HEIGHT = 50; // dp
    private final int DEFAULT_INTRO_HEIGHT = 35; // dp
    private final int VERSE_MARGIN = 2; // dp
    private final int VERSE_PADDING = 3; // dp

    private Project project;
    /**
     * Combined padding of frame, dividers, rows and sides. showChapterSelector sets it, and
     * addVerseButtons reads it as the base of the verse tab height.
     */
    private int framePadding;
    /**
     * Container for the verse rows in the second tab; it is only assigned when the tabbed layout
     * is inflated.
     */
    private LinearLayout rows2;
    /**
     * Rebuilt by each addVerseButtons call; while it is null, cacheRects skips the verse
     * rectangles.
     */
    private List<PopupButton> verseButtons;
    private ViewPager pager;
    private ObservableScrollView scrollView;
    private ObservableScrollView scrollView2;
    private boolean showGlossary;
    /**
     * Copy of the local button height from showBookSelector, kept so the delayed scroll runnable
     * can read it after the method returns.
     */
    private int buttonHeight;
    /**
     * Vertical offset of the row holding the current book inside the scroll view; 0 means no
     * scroll is posted.
     */
    private int scrollOffset;
    private List<PopupButton> buttons;
    /**
     * Screen rectangle of each button in the first scroll view, filled by cacheRects and read by
     * highlightRects; secondaryRects does the same for the verse buttons.
     */
    private Map<PopupButton, Rect> buttonRects = new HashMap<>();
    private Map<PopupButton, Rect> secondaryRects = new HashMap<>();
    /**
     * False forces cacheRects to measure again. Every place that rebuilds a button list clears it,
     * so stale rectangles are not reused.
     */
    private boolean rectsCached;
    /**
     * Buttons per row, chosen by showChapterSelector's sizing loop; addVerseButtons reuses it so
     * the verse grid has the same columns.
     */
    private int rowCapacity;
    private OnSelectListener listener = null;

    /**
     * Receives selections. onBookSelected gets an index into the collection's full book list.
     * onChapterSelected gets 0 when the introduction is picked. onVerseRangeSelected gets
     * selectedChapter with the tapped verse.
     */
    public interface OnSelectListener {

        void onVerseRangeSelected(int chapterNumber, int verseNumber);

        void onBookSelected(int bookIndex);

        void onChapterSelected(int chapter);
    }

    /**
     * Returns only what setFragmentManager stored, so showFootnote needs that setter to have been
     * called first.
     */
    private FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    private FragmentManager mFragmentManager = null;

    /**
     * Chapter whose verses fill the verse tab; it is set before addVerseButtons runs, so verse
     * taps report the right chapter.
     */
    private int selectedChapter = 0;

    /**
     * Sets up the popup. The activity must implement OnSelectListener, and a host that does not
     * fails with a ClassCastException here, when the popup is built, not at the first selection.
     */
    public SelectorPopup(Activity activity, Project project, View anchorView) {
        super(activity, project, anchorView);
        this.scrollOffset = 0;
        this.project = project;
        try {
            listener = (OnSelectListener) activity;
        } catch (ClassCastException e) {
            // The calling activity is not implementing the interface.
            throw new ClassCastException(activity.toString() + " must implement OnSelectListener");
        }
    }

    /**
     * Text in right-to-left collections hugs the right edge; both directions centre vertically.
     */
    @SuppressLint("RtlHardcoded")
    private int gravityFor(Project2 collection) {
        return collection.isRightToLeft() ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL;
    }

    /**
     * Reads a size property from the style. A value that parses to more than zero is used,
     * otherwise the default; either way it is given in dp and returned in pixels. For example "60"
     * gives dpToPx(60), while "0" gives dpToPx(defaultValue).
     */
    private int dimension(Marker markerConfig, String key, int defaultValue) {
        int value = StringUtils.parseNumber(markerConfig.getProperty(key));
        return dpToPx(value > 0 ? value : defaultValue);
    }

    /**
     * Builds the view's on-screen rectangle, moved left by xOffset and as large as the view, from
     * its screen location.
     */
    private Rect screenBounds(View view, int xOffset) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect rect = new Rect();
        rect.left = location[0] - xOffset;
        rect.top = location[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
        return rect;
    }

    private void notifyVerseRange(int chapterNumber, int verseNumber) {
        this.listener.onVerseRangeSelected(chapterNumber, verseNumber);
    }

    /**
     * Colours and sets up the chapter/verse tab strip; a null strip is ignored. Unselected tab
     * text is light gray and the selected tab uses the configured colour for both text and
     * indicator. Colours must parse with Color.parseColor or it throws.
     */
    private void styleTabs(TabLayout tabs) {
        if (tabs == null) {
            return;
        }

        String background = getConfig().formatMarkerDefault("ui.selector.tabs", "background-color");
        if (StringUtils.isNotEmpty(background)) {
            tabs.setBackgroundColor(Color.parseColor(background));
        }

        String color = getConfig().formatMarkerDefault("ui.selector.tabs", "color");
        if (StringUtils.isNotEmpty(color)) {
            int tabColor = Color.parseColor(color);
            tabs.setSelectedTabIndicatorColor(tabColor);
            tabs.setTabTextColors(Color.LTGRAY, tabColor);
        }

        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setSelectedTabIndicatorHeight(dpToPx(4));

        // setLayoutDirection exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tabs.setLayoutDirection(getLayoutDirection());
        }

        // Switching tabs resizes the popup to the height saved for that tab: position 0 uses
        // chapterTabHeight, 1 uses verseTabHeight, and any other position gives 0.
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int height = 0;
                switch (tab.getPosition()) {
                    case 0:
                        height = chapterTabHeight;
                        break;
                    case 1:
                        height = verseTabHeight;
                        break;
                }
                setPopupHeight(height);
            }
        });
    }

    /**
     * Walks the TabLayout's first child (the tab strip), then each tab view, and styles every
     * TextView found. It depends on that view nesting and must run after setupWithViewPager has
     * created the tabs.
     */
    private void applyTabTextStyle(TabLayout tabs, String styleKey) {
        ViewGroup tabLayoutWrapper = (ViewGroup) tabs.getChildAt(0);
        for (int i = 0, countTab = tabLayoutWrapper.getChildCount(); i < countTab; i++) {
            ViewGroup tabWrapper = (ViewGroup) tabLayoutWrapper.getChildAt(i);
            for (int j = 0, countTxt = tabWrapper.getChildCount(); j < countTxt; j++) {
                View txtView = tabWrapper.getChildAt(j);
                if (txtView instanceof TextView) {
                    TextView label = (TextView) txtView;
                    fontHelper().applyStyleToView(project, label, styleKey, getActivity());
                }
            }
        }
    }

    /**
     * On down, move and up, the button whose cached rectangle holds the raw touch point gets the
     * highlight colour and all the others get their own back colour. On up every button is reset.
     * The scroll position is added to y, so a raw y of 400 with scrollY 120 is tested at 520.
     */
    private void highlightRects(MotionEvent event, ObservableScrollView scroll, Map<PopupButton, Rect> rects) {
        if ((event.getAction() == MotionEvent.ACTION_DOWN) ||
                (event.getAction() == MotionEvent.ACTION_MOVE) ||
                (event.getAction() == MotionEvent.ACTION_UP)) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            y = y + scroll.getScrollY();
            // Makes sure rectangles exist on the first touch; it does nothing once they are
            // cached.
            cacheRects();
            for (Map.Entry<PopupButton, Rect> entry : rects.entrySet()) {
                PopupButton button = entry.getKey();
                Rect r = entry.getValue();
                if (r.contains(x, y) && !(event.getAction() == MotionEvent.ACTION_UP)) {
                    button.setBackgroundColor(getHighlightColor());
                } else {
                    button.setBackgroundColor(button.getBackColor());
                }
            }
        }
    }

    /**
     * Runs cacheRects on every global layout. Because cacheRects returns early while rectsCached
     * is set, only the first layout after a reset actually measures.
     */
    private void attachLayoutListener(View layout) {
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cacheRects();
            }
        });
    }

    /**
     * The tag holds the book index as text. The popup is closed before the listener is told, so
     * the listener runs with the popup gone.
     */
    private void bindBookTap(TextView button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                String tag = (String) textView.getTag();
                int bookIndex = StringUtils.toInt(tag);

                closePopup();
                notifyBookSelected(bookIndex);
            }
        });
    }

    /**
     * Fills rows2 with one button per verse from the section's first to last verse, rowCapacity
     * per row. It then stores the resulting height in verseTabHeight and applies it. If lastVerse
     * is below firstVerse, the loop adds nothing and only the base height is set.
     */
    private void addVerseButtons(Verse section) {
        final ProjectContext ctx = project.getRootConfig();
        final Document currentBook = project.getCurrentBook();
        final Project2 collection = currentCollection();

        verseButtons = newButtonList();

        final int firstVerse = StringUtils.parseNumber(section.getFirstVerseText());
        final int lastVerse = StringUtils.parseLastNumber(section.getLastVerseText());
        final Marker buttonConfig = ctx.getBookStyle("ui.button.verse-number", collection, currentBook);
        final int buttonWidth = dimension(buttonConfig, "width", DEFAULT_VERSE_WIDTH);
        final int buttonHeight = dimension(buttonConfig, "height", DEFAULT_VERSE_HEIGHT);
        final int buttonSpace = dpToPx(VERSE_MARGIN);
        final int buttonPadding = dpToPx(VERSE_PADDING);
        final int stdSpace = dpToPx(CELL_PADDING);
        final int totalHeight = buttonHeight + buttonSpace * 2;
        // The background colour must be a colour string Color.parseColor accepts, since it has no
        // fallback here; the text colour falls back to black when empty.
        final int buttonColor = Color.parseColor(ctx.formatMarker(buttonConfig, "background-color"));
        final String buttonTextColor = ctx.formatMarker(buttonConfig, "color");
        final int buttonTextColorInt = StringUtils.isNotEmpty(buttonTextColor) ?
                Color.parseColor(buttonTextColor) :
                Color.BLACK;

        final Typeface btnTypeFace = fontHelper().getTypeface(getActivity(), project, buttonConfig);
        final int btnTxtSize = buttonConfig.getIntProperty("font-size");
        final int btnFontWeight = fontHelper().getFontWeightValue(project, buttonConfig);

        // The height starts from framePadding minus the cell padding on both sides plus the 48dp
        // tab strip, and grows one row at a time. At density 1 that is 40 - 6 + 48 = 82; 12 verses
        // at 5 per row make 3 rows of 54, giving 244.
        int popupHeight = framePadding - stdSpace * 2 + verseSelectorHeight();
        boolean rtl = collection.isRightToLeft();
        final int layoutDirection = rtl ? ViewGroup.LAYOUT_DIRECTION_RTL : ViewGroup.LAYOUT_DIRECTION_LTR;

        // Clears the previous chapter's verses so repeated chapter taps do not stack grids.
        rows2.removeAllViews();
        ViewGroup rowLayout = null;
        int buttonCount = 0;
        PopupButton previousButton = null;

        for (int verse = firstVerse; verse <= lastVerse; verse++) {
            String verseNumber = Integer.toString(verse);
            // Verse 0 is shown with the localized introduction symbol; other numbers go through
            // the reader settings' text formatting.
            String verseDisplay = verse > 0 ? collection.getReaderSettings().formatText(verseNumber) : localize("Chapter_Introduction_Symbol");

            // A new row starts for the first button or when the row holds rowCapacity buttons.
            // Right-to-left rows are RelativeLayouts so buttons can be chained from the right
            // edge.
            if ((rowLayout == null) || (buttonCount == rowCapacity)) {
                if (!rtl) {
                    rowLayout = new LinearLayout(getActivity());
                    ((LinearLayout) rowLayout).setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    rowLayout = new RelativeLayout(getActivity());
                    rowLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                rows2.addView(rowLayout);
                previousButton = null;
                buttonCount = 0;
                popupHeight += totalHeight;
            }
            PopupButton button = createButton(buttonWidth, buttonHeight,
                    buttonSpace, buttonPadding, layoutDirection);
            // LEFT_OF rules point at the previous button's id, so ids within a row must be
            // distinct; verse ids start at 1000.
            button.setId(verse + 1000);
            button.setBackgroundColor(buttonColor);
            button.setTextColor(buttonTextColorInt);
            button.setTypeface(btnTypeFace, btnFontWeight);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, btnTxtSize);
            button.setText(verseDisplay);
            // The tag keeps the plain number that bindVerseTap parses, whatever the displayed text
            // is.
            button.setTag(verseNumber);

            bindVerseTap(button);
            if (rtl) {
                RelativeLayout.LayoutParams btnLayout = (RelativeLayout.LayoutParams) button.getLayoutParams();
                if (previousButton == null) {
                    btnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    btnLayout.addRule(RelativeLayout.LEFT_OF, previousButton.getId());
                }
            }
            rowLayout.addView(button);
            verseButtons.add(button);
            previousButton = button;
            buttonCount++;
        }

        // Forces the next touch or layout to measure again, now including the new verse buttons.
        rectsCached = false;
        verseTabHeight = popupHeight;
        setPopupHeight(popupHeight);
    }

    /**
     * Whether to show the book or not
     *
     * @param book the book object
     * @return true if it should be shown
     */
    private boolean isBookVisible(Document book) {
        // showGlossary comes from the "book-show-glossary" feature, read in showBookSelector.
        if (book.isGlossary()) {
            return showGlossary;
        } else {
            return true;
        }
    }

    /**
     * Builds the translation key for a group title by prefixing "Book_Group_" and turning spaces
     * into underscores; for example "Law Books" becomes "Book_Group_Law_Books". An empty group
     * gives an empty key.
     */
    private String groupTitleKey(String bookGroup) {
        String result;
        if (StringUtils.isNotEmpty(bookGroup)) {
            result = "Book_Group_" + bookGroup;
            result = result.replace(" ", "_");
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Adds scroll-view highlighting and the chapter click. The introduction maps to 0, and any
     * other tag must parse as an integer. A positive chapter with the verse selector on and a
     * first-verse text keeps the popup open and switches to the verse tab. Anything else closes
     * the popup and reports the chapter.
     */
    private void bindChapterTap(TextView button) {
        bindScrollTouch(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txt = (TextView) v;
                String chapterNumberText = (String) txt.getTag();
                int chapterNumber = chapterNumberText.equals(INTRO_TAG) ? 0 : Integer.parseInt(chapterNumberText);
                boolean needsVerse = false;
                Verse section = null;

                if (chapterNumber > 0) {
                    section = project.getCurrentBook().getPage(chapterNumber);
                    needsVerse = hasVerseSelector() && section.hasFirstVerseText();
                }

                if (needsVerse) {
                    // selectedChapter has to be stored before the verse buttons are built, because
                    // bindVerseTap reads it when a verse is tapped.
                    selectedChapter = chapterNumber;
                    addVerseButtons(section);
                    pager.setCurrentItem(1, true); // Switch to the verse tab
                } else {
                    closePopup();
                    notifyChapterSelected(chapterNumber);
                }
            }
        });
    }

    /**
     * Adds verse-tab highlighting and the verse click. The popup closes first; verse 0, the
     * introduction entry, reports the chapter, and any other verse reports chapter and verse.
     */
    private void bindVerseTap(TextView button) {
        bindSecondaryTouch(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                String tag = (String) textView.getTag();
                int verse = StringUtils.toInt(tag);

                closePopup();
                if (verse > 0) {
                    notifyVerseRange(selectedChapter, verse);
                } else {
                    notifyChapterSelected(selectedChapter);
                }
            }
        });
    }

    /**
     * Returns false so the touch is not consumed and the click listener still fires.
     */
    private void bindScrollTouch(TextView button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                highlightRects(event, scrollView, buttonRects);
                return false;
            }
        });
    }

    /**
     * Same as bindScrollTouch but tests the verse rectangles against the verse scroll view.
     */
    private void bindSecondaryTouch(TextView button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                highlightRects(event, scrollView2, secondaryRects);
                return false;
            }
        });
    }

    private void notifyBookSelected(int bookIndex) {
        this.listener.onBookSelected(bookIndex);
    }

    private void notifyChapterSelected(int chapterNumber) {
        this.listener.onChapterSelected(chapterNumber);
    }

    /**
     * Collection that contains the project's current book.
     */
    private Project2 currentCollection() {
        return this.project.getCollection(this.project.getCurrentBook());
    }

    private ArrayList<PopupButton> newButtonList() {
        return new ArrayList<PopupButton>();
    }

    private FontManager fontHelper() {
        return FontManager.INSTANCE;
    }

    /**
     * True only when preferences exist, "show-verse-selector" is true and the current book has
     * verses.
     */
    private boolean hasVerseSelector() {
        ProjectContext projectContext = project.getRootConfig();
        if (!projectContext.getPreferences().isEmpty()) {
            return projectContext.getPreferences().getBoolean("show-verse-selector") ? project.getCurrentBook().hasVerses() : false;
        } else {
            return false;
        }
    }

    /**
     * Height of the tab strip, added to both tab heights.
     */
    private int verseSelectorHeight() {
        return dpToPx(48);
    }

    /**
     * Measures once per reset. First-list buttons are taken unshifted and verse buttons shifted
     * left by the verse scroll view's left edge. buttons must already be set by a show method.
     */
    private void cacheRects() {
        if (!rectsCached) {
            buttonRects.clear();
            for (PopupButton button : buttons) {
                Rect rect = screenBounds(button, 0);
                buttonRects.put(button, rect);
            }
            if (verseButtons != null) {
                secondaryRects.clear();
                for (PopupButton button : verseButtons) {
                    Rect rect = screenBounds(button, scrollView2.getLeft());
                    secondaryRects.put(button, rect);
                }
            }
            rectsCached = true;
        }
    }

    /**
     * Replaces any fragment tagged "popup" with a footnote dialog whose background is the
     * "body.footnote" background colour, and adds the change to the back stack. Requires
     * setFragmentManager.
     */
    public void showFootnote(String footnoteHtml, Document2 notes) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("popup");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        FootnoteDialogFragment newFragment = FootnoteDialogFragment.newInstance(footnoteHtml, Color.parseColor(project.getRootConfig().formatMarkerDefault("body.footnote", "background-color")));
        newFragment.setNotes(notes);
        newFragment.show(ft, "popup");
    }


    /**
     * A vertical scroll of the first list resets every button's colour, so a highlight does not
     * stay on a button that moved away from the finger.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        if ((scrollView == this.scrollView) && (y != oldy)) {
            for (Map.Entry<PopupButton, Rect> entry : buttonRects.entrySet()) {
                PopupButton button = entry.getKey();
                button.setBackgroundColor(button.getBackColor());
            }
        }
    }

    /**
     * Builds and shows the book popup as a one-column list or a grid; side 1 places it on the
     * right and anything else on the left.
     */
    @SuppressLint({"RtlHardcoded", "InflateParams"})
    public void showBookSelector(boolean singleColumn, int side) {
        ProjectContext ctx = project.getRootConfig();
        Document currentBook = project.getCurrentBook();
        Project2 collection = currentCollection();

        scrollOffset = 0;
        final int buttonSpace = dpToPx(BUTTON_MARGIN);
        final int rowSpace = dpToPx(ROW_SPACING);
        final int buttonPadding = dpToPx(COLUMN_SPACING);
        final int stdSpace = dpToPx(POPUP_PADDING);
        final int textSpace = dpToPx(COLUMN_SPACING * 3);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(ResourceIds.LayoutIds.popup_select, null);
        LinearLayout rowsLayout = (LinearLayout) layout.findViewById(ResourceIds.ViewIds.rows);
        scrollView = (ObservableScrollView) layout.findViewById(ResourceIds.ViewIds.scrollView);
        scrollView.setScrollViewListener(this);

        rowsLayout.setPadding(rowSpace + buttonPadding, rowSpace, rowSpace + buttonPadding, rowSpace);
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);

        ViewGroup rowLayout = null;
        int columnCount;
        int cellWidth;
        int buttonWidth;
        int buttonHeight;
        int innerPadding;
        String type;

        // Usable width is 20 px less than the screen, capped at 800 px.
        int availableWidth = Math.min(DisplayUtils.getScreenWidth(getActivity()) - 20, 800);
        // Local value that shadows the field; the field keeps whatever showChapterSelector last
        // stored.
        int framePadding = stdSpace * 2 + dpToPx(DIVIDER_PADDING) * 2 + rowSpace * 2 + buttonPadding * 2;

        Marker buttonConfig;
        if (singleColumn) {
            type = "ui.button.book-list";
        } else {
            type = "ui.button.book-grid";
        }
        buttonConfig = ctx.getStyle(type, collection);
        if (singleColumn) {
            buttonHeight = dimension(buttonConfig, "height", DEFAULT_BUTTON_HEIGHT);
            innerPadding = dpToPx(COLUMN_SPACING) * 2;
            // In list mode one cell spans the whole usable width, and the button is narrower by
            // its margin on each side.
            cellWidth = availableWidth - framePadding;
            columnCount = 1;
            buttonWidth = cellWidth - buttonSpace * 2;
        } else {
            buttonHeight = dimension(buttonConfig, "height", DEFAULT_BUTTON_HEIGHT);
            buttonWidth = dimension(buttonConfig, "width", DEFAULT_BUTTON_WIDTH);
            innerPadding = dpToPx(COLUMN_SPACING);
            cellWidth = buttonSpace * 2 + buttonWidth;
            // Integer division already truncates, so floor changes nothing. At density 1 with a
            // 400 px screen: usable 380, frame 40, cell 54, giving 340 / 54 = 6 columns and a
            // popup width of 40 + 324 = 364.
            columnCount = (int) Math.floor((availableWidth - framePadding) / cellWidth);
        }
        int popupWidth = framePadding + cellWidth * columnCount;
        // Width handed to fitTextToWidth, leaving 9dp of the button for padding.
        int textWidth = buttonWidth - textSpace;
        // Height starts from the frame padding minus the column padding on both sides and then
        // grows by each title and button row.
        int totalHeight = framePadding - buttonPadding * 2;

        Marker titleConfig = ctx.getStyle("ui.text.book-group-title", collection);
        int headerHeight = dimension(titleConfig, "height", DEFAULT_TITLE_HEIGHT);
        String lastGroup = "";
        String lastTranslation = "";
        int columnCounter = 0;
        buttons = newButtonList();
        rectsCached = false;
        showGlossary = ctx.hasFeature("book-show-glossary");
        String uiLang = ctx.getTranslations().getDefaultLanguage();
        PopupButton previousButton = null;

        ctx.getTheme();
        String bgColor = ctx.formatMarker(buttonConfig, "background-color");
        int bgColorInt = StringUtils.isNotEmpty(bgColor) ?
                Color.parseColor(bgColor) :
                Color.WHITE;
        String textColor = ctx.formatMarker(buttonConfig, "color");
        int textColorInt = StringUtils.isNotEmpty(textColor) ?
                Color.parseColor(textColor) :
                Color.BLACK;

        Typeface btnTypeFace = fontHelper().getTypeface(getActivity(), project, buttonConfig);
        int btnTxtSize = buttonConfig.getIntProperty("font-size");
        int btnFontWeight = fontHelper().getFontWeightValue(project, buttonConfig);
        boolean needGroups = ctx.hasFeature("book-group-titles");

        boolean needTitle = false;
        final int totalBooks = collection.getBooks().size();
        int selectedRow = 0;
        boolean rtl = collection.isRightToLeft();
        final int layoutDirection = rtl ? ViewGroup.LAYOUT_DIRECTION_RTL : ViewGroup.LAYOUT_DIRECTION_LTR;
        int currentBgColor = bgColorInt;

        // i counts every book, hidden ones too, so the id and tag carry the index into the full
        // book list that onBookSelected receives.
        for (int i = 0; i < totalBooks; i++) {
            Document currentBck = collection.getBooks().get(i);
            if (isBookVisible(currentBck)) {
                // A change of group adds a full-width title row. rowLayout is then cleared so the
                // next book starts a fresh row, and needTitle marks that row for the scroll
                // offset.
                if (needGroups && !currentBck.getGroup().equals(lastGroup)) {
                    lastGroup = currentBck.getGroup();
                    String groupTitle = localize(groupTitleKey(lastGroup));
                    TextView title;
                    rowLayout = new LinearLayout(getActivity());
                    ((LinearLayout) rowLayout).setOrientation(LinearLayout.HORIZONTAL);
                    rowsLayout.addView(rowLayout);

                    title = new TextView(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            headerHeight);
                    params.setMargins(buttonSpace, buttonSpace, buttonSpace, buttonSpace);
                    title.setLayoutParams(params);
                    applyStyle(title, titleConfig);
                    title.setGravity(gravityFor(collection));
                    // Right-to-left text gets a leading space.
                    title.setText(rtl ? " " + groupTitle : groupTitle);
                    rowLayout.addView(title);

                    // Next row should not stack with this.
                    rowLayout = null;
                    needTitle = true;

                    totalHeight += buttonSpace * 2 + headerHeight;
                }

                // Grid buttons take the background colour of their book's colour group.
                if (!currentBck.getSubGroup().equals(lastTranslation) && !singleColumn) {
                    // The colour is looked up again only when the subgroup changes. An empty
                    // subgroup or a missing stylesheet colour falls back to the style's background
                    // colour, and list mode keeps that colour throughout.
                    lastTranslation = currentBck.getSubGroup();
                    if (StringUtils.isEmpty(lastTranslation)) {
                        currentBgColor = bgColorInt;
                    } else {
                        String vsColor = ctx.getBooksStyleSheet().getColor(currentBck.getSubGroup(), uiLang);

                        if (StringUtils.isNotEmpty(vsColor)) {
                            currentBgColor = Color.parseColor(vsColor);
                        } else {

                            currentBgColor = bgColorInt;
                        }
                    }
                }

                if ((rowLayout == null) || (columnCounter == columnCount)) {
                    if (!rtl) {
                        rowLayout = new LinearLayout(getActivity());
                        ((LinearLayout) rowLayout).setOrientation(LinearLayout.HORIZONTAL);
                    } else {
                        rowLayout = new RelativeLayout(getActivity());
                        rowLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    rowsLayout.addView(rowLayout);
                    previousButton = null;

                    // Vertical position of this row inside the scroll view.
                    selectedRow = (totalHeight - framePadding) + buttonPadding * 2;
                    if (needTitle) {
                        selectedRow -= (buttonSpace * 2 + headerHeight);
                    }
                    columnCounter = 0;
                    totalHeight += buttonSpace * 2 + buttonHeight;
                    needTitle = false;
                }
                // Compares by reference with the project's current book.
                if (currentBck == currentBook) {
                    scrollOffset = selectedRow;
                }

                PopupButton button = createButton(buttonWidth, buttonHeight,
                        buttonSpace, innerPadding, layoutDirection);
                // Ids must be unique within a row for the right-to-left LEFT_OF chaining.
                button.setId(i + 100);
                button.setTag(Integer.toString(i));
                button.setBackgroundColor(currentBgColor);
                button.setTextColor(textColorInt);
                button.setTypeface(btnTypeFace, btnFontWeight);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, btnTxtSize);
                // List mode shows the name and falls back to the book id; grid mode tries
                // abbreviation, then name, then book id.
                if (singleColumn) {
                    button.setGravity(gravityFor(collection));
                    String txt = currentBck.getName();
                    if (StringUtils.isEmpty(txt)) {
                        txt = currentBck.getBookId();
                    }
                    button.setText(rtl ? " " + txt : txt);
                } else {
                    String txt = currentBck.getAbbreviation();
                    if (StringUtils.isEmpty(txt)) {
                        txt = currentBck.getName();
                    }
                    if (StringUtils.isEmpty(txt)) {
                        txt = currentBck.getBookId();
                    }

                    button.setText(txt);
                    if (rtl) {
                        RelativeLayout.LayoutParams btnLayout = (RelativeLayout.LayoutParams) button.getLayoutParams();
                        if (previousButton == null) {
                            btnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        } else {
                            btnLayout.addRule(RelativeLayout.LEFT_OF, previousButton.getId());
                        }
                    }
                }

                DisplayUtils.fitTextToWidth(button, textWidth);

                // Only grid buttons get highlight tracking; list buttons just take the click.
                if (!singleColumn) {
                    bindScrollTouch(button);
                }
                bindBookTap(button);
                rowLayout.addView(button);
                buttons.add(button);

                previousButton = button;
                columnCounter++;
            }
        }

        int bkColor = getPopupBackgroundColor();
        layout.findViewById(ResourceIds.ViewIds.insideView).setBackgroundColor(bkColor);
        rowsLayout.setBackgroundColor(bkColor);
        // Rectangles are measured after the first layout of the new rows.
        attachLayoutListener(rowsLayout);
        // A side value of 1 places the popup on the right.
        showPopup(layout, popupWidth, totalHeight,
                side == 1 ? Gravity.RIGHT : Gravity.LEFT);
        // After 100 ms the list scrolls to the current book's row, but only when that row ends
        // below the scroll view's visible height.
        if (scrollOffset > 0) {
            this.buttonHeight = buttonHeight;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollView.getHeight() < (scrollOffset + SelectorPopup.this.buttonHeight)) {
                        scrollView.scrollTo(0, scrollOffset);
                    }
                }
            }, 100L);
        }
    }

    @Override
    protected int getSeekBarId() {
        return ResourceIds.ViewIds.seekBar1;
    }

    @Override
    protected int getFontSizeLayoutId() {
        return ResourceIds.LayoutIds.popup_fontsize;
    }
    /**
     * Popup heights for the chapter and verse tabs, read by the tab listener. showChapterSelector
     * stores the first at its end, and each addVerseButtons call stores the second.
     */
    private int chapterTabHeight = 0;
    private int verseTabHeight = 0;

    /**
     * Builds and shows the chapter popup, with a verse tab when hasVerseSelector is true; side 1
     * places it on the right.
     */
    @SuppressLint({"RtlHardcoded", "InflateParams"})
    public void showChapterSelector(int side) {
        ProjectContext ctx = project.getRootConfig();
        Project2 collection = currentCollection();
        Document currentBook = project.getCurrentBook();

        Marker buttonConfig = ctx.getBookStyle("ui.button.chapter-number", collection, currentBook);
        Marker introConfig = ctx.getBookStyle("ui.button.chapter-intro", collection, currentBook);
        int buttonWidth = dimension(buttonConfig, "width", DEFAULT_BUTTON_WIDTH);
        int buttonHeight = dimension(buttonConfig, "height", DEFAULT_BUTTON_HEIGHT);
        int introHeight = dimension(introConfig, "height", DEFAULT_INTRO_HEIGHT);
        final int buttonSpace = dpToPx(BUTTON_MARGIN);
        final int buttonPadding = dpToPx(COLUMN_SPACING);
        final int rowSpace = dpToPx(ROW_SPACING);
        final int stdSpace = dpToPx(POPUP_PADDING);
        final int sidePadding = dpToPx(CELL_PADDING);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout rowsLayout;
        View layout;
        boolean hasSelector = hasVerseSelector();
        // The tabbed layout is the only place where rows2, scrollView2 and pager are assigned.
        if (hasSelector) {
            layout = inflater.inflate(ResourceIds.LayoutIds.popup_select_tabs, null);
            rowsLayout = (LinearLayout) layout.findViewById(ResourceIds.ViewIds.rows1);
            rows2 = (LinearLayout) layout.findViewById(ResourceIds.ViewIds.rows2);
            scrollView = (ObservableScrollView) layout.findViewById(ResourceIds.ViewIds.scrollView1);
            scrollView.setScrollViewListener(this);
            scrollView2 = (ObservableScrollView) layout.findViewById(ResourceIds.ViewIds.scrollView2);
            scrollView2.setScrollViewListener(this);

            pager = (ViewPager) layout.findViewById(ResourceIds.ViewIds.pager);
            TabLayout tabs = (TabLayout) layout.findViewById(ResourceIds.ViewIds.tabs);
            styleTabs(tabs);
            ViewPagerAdapter adapter = new ViewPagerAdapter(layout);
            pager.setAdapter(adapter);
            tabs.setupWithViewPager(pager);
            applyTabTextStyle(tabs, "ui.selector.tabs");
        } else {
            layout = inflater.inflate(ResourceIds.LayoutIds.popup_select, null);
            rowsLayout = (LinearLayout) layout.findViewById(ResourceIds.ViewIds.rows);
            scrollView = (ObservableScrollView) layout.findViewById(ResourceIds.ViewIds.scrollView);
            scrollView.setScrollViewListener(this);
        }

        rowsLayout.setPadding(rowSpace + sidePadding, rowSpace, rowSpace + sidePadding, rowSpace);
        if (rows2 != null) {
            rows2.setPadding(rowSpace + sidePadding, rowSpace, rowSpace + sidePadding, rowSpace);
        }
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);

        ViewGroup rowLayout = null;
        // With "hide-empty-chapters" only visible pages get buttons.
        final List<Verse> chapterSections =
                ctx.hasFeature("hide-empty-chapters") ?
                        currentBook.getVisiblePages() : currentBook.getPages();

        // Stored in the field because addVerseButtons uses it later. At density 1 it is 16 + 12 +
        // 6 + 6 = 40.
        framePadding = stdSpace * 2 + dpToPx(DIVIDER_PADDING) * 2 + rowSpace * 2 + sidePadding * 2;
        // The popup may use 97% of the screen width and 80% of its height.
        final int screenWidth = (int) (DisplayUtils.getScreenWidth(getActivity()) * 0.97);
        final int screenHeight = (int) (DisplayUtils.getScreenHeight(getActivity()) * 0.8);
        final int rowHeight = buttonHeight + buttonSpace * 2;
        final int introRowHeight = introHeight + buttonSpace * 2;

        // Sizing starts from 5 columns.
        rowCapacity = 5;

        // Add columns until the buttons fit the screen height or a row would get too wide.
        boolean done = false;
        // Each pass adds a column, which widens the grid, so the loop ends once the height fits or
        // one more column would not fit the width. At density 1 with 150 chapters, a 640 px height
        // and a 388 px width: 5 columns give 30 rows (1660 px, too tall) at width 310 < 334, so 6
        // columns; 25 rows is still too tall and 364 is not below 334, so it stops at 6.
        while (!done) {
            int rows = (int) Math.ceil((double) chapterSections.size() / rowCapacity);
            int totalHeight = framePadding + rows * rowHeight;
            int totalWidth = framePadding + rowCapacity * (buttonWidth + buttonSpace * 2);
            if (currentBook.hasIntroduction()) {
                totalHeight += introRowHeight;
            }
            if (totalHeight > screenHeight) {
                if (totalWidth < (screenWidth - (buttonWidth + buttonSpace * 2))) {
                    rowCapacity++;
                } else {
                    done = true;
                }
            } else {
                done = true;
            }
        }

        int columnCounter = 0;
        buttons = newButtonList();
        rectsCached = false;
        // Height starts from the frame padding minus the side padding on both sides and grows by
        // the introduction row, each chapter row and the tab strip.
        int totalHeight = framePadding - sidePadding * 2;
        int totalWidth = framePadding + rowCapacity * (buttonWidth + buttonSpace * 2);

        if (currentBook.hasIntroduction()) {
            ViewGroup introRow = new LinearLayout(getActivity());
            ((LinearLayout) introRow).setOrientation(LinearLayout.HORIZONTAL);
            rowsLayout.addView(introRow);

            // The introduction button spans the full row: rowCapacity buttons plus the margins
            // between them, e.g. 5 * 50 + 2 * 2 * 4 = 266 at density 1. It is always laid out left
            // to right.
            int introWidth = rowCapacity * buttonWidth + buttonSpace * 2 * (rowCapacity - 1);
            totalHeight += introRowHeight;
            PopupButton button = createButton(introWidth, introHeight,
                    buttonSpace, buttonPadding, ViewGroup.LAYOUT_DIRECTION_LTR);

            String color = ctx.formatMarker(introConfig, "background-color");
            // The introduction background must be a colour Color.parseColor accepts; the text
            // colour falls back to black.
            button.setBackgroundColor(Color.parseColor(color));
            color = ctx.formatMarker(introConfig, "color");
            button.setTextColor(StringUtils.isNotEmpty(color) ? Color.parseColor(color) : Color.BLACK);

            applyStyle(button, introConfig);
            button.setText(localize("Chapter_Introduction_Title"));
            button.setTag(INTRO_TAG);

            bindChapterTap(button);
            introRow.addView(button);
            buttons.add(button);
        }

        String color = ctx.formatMarker(buttonConfig, "background-color");
        int buttonColor = Color.parseColor(color);
        String buttonTextColor = ctx.formatMarker(buttonConfig, "color");
        int buttonTextColorInt = StringUtils.isNotEmpty(buttonTextColor) ? Color.parseColor(buttonTextColor) : Color.BLACK;

        Typeface btnTypeFace = fontHelper().getTypeface(getActivity(), project, buttonConfig);
        int btnTxtSize = buttonConfig.getIntProperty("font-size");
        int btnFontWeight = fontHelper().getFontWeightValue(project, buttonConfig);
        boolean rtl = collection.isRightToLeft();
        final int layoutDirection = rtl ? ViewGroup.LAYOUT_DIRECTION_RTL : ViewGroup.LAYOUT_DIRECTION_LTR;

        PopupButton previousButton = null;
        for (int i = 0; i < chapterSections.size(); i++) {
            Verse section = chapterSections.get(i);
            // The tag keeps the page's number text that bindChapterTap parses; the label uses the
            // page reference when there is one.
            String chapterNumber = section.getVerseString();
            String chapterDisplay;
            if (section.hasReference()) {
                chapterDisplay = section.getReference();
            } else {
                chapterDisplay = collection.getReaderSettings().formatText(chapterNumber);
            }

            if ((rowLayout == null) || (columnCounter == rowCapacity)) {
                if (!rtl) {
                    rowLayout = new LinearLayout(getActivity());
                    ((LinearLayout) rowLayout).setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    rowLayout = new RelativeLayout(getActivity());
                    rowLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                rowsLayout.addView(rowLayout);
                previousButton = null;
                columnCounter = 0;
                totalHeight += rowHeight;
            }
            PopupButton button = createButton(buttonWidth, buttonHeight,
                    buttonSpace, buttonPadding, layoutDirection);
            button.setId(i + 100);
            button.setBackgroundColor(buttonColor);
            button.setTextColor(buttonTextColorInt);
            button.setTypeface(btnTypeFace, btnFontWeight);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, btnTxtSize);
            button.setText(chapterDisplay);
            button.setTag(chapterNumber);

            bindChapterTap(button);
            if (rtl) {
                RelativeLayout.LayoutParams btnLayout = (RelativeLayout.LayoutParams) button.getLayoutParams();
                if (previousButton == null) {
                    btnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    btnLayout.addRule(RelativeLayout.LEFT_OF, previousButton.getId());
                }
            }
            rowLayout.addView(button);
            buttons.add(button);

            previousButton = button;
            columnCounter++;
        }

        // The verse tab is filled up front for the current chapter, or the book's first page when
        // there is none, and the tab strip height is added.
        if (hasSelector) {
            Verse section = project.getCurrentChapter();
            if (section == null)
                section = currentBook.getFirstPage();
            selectedChapter = section.getVerse();
            addVerseButtons(section);
            totalHeight += verseSelectorHeight();
        }

        int bkColor = getPopupBackgroundColor();
        layout.findViewById(ResourceIds.ViewIds.insideView).setBackgroundColor(bkColor);
        rowsLayout.setBackgroundColor(bkColor);
        attachLayoutListener(rowsLayout);
        // Stored so returning to the chapter tab restores this height.
        chapterTabHeight = totalHeight;
        // A side value of 1 places the popup on the right.
        showPopup(layout, Math.min(screenWidth, totalWidth), totalHeight,
                side == 1 ? Gravity.RIGHT : Gravity.LEFT);
    }
}
