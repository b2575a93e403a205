/*
 * Shows one page of a book, either its introduction or a chapter, as HTML in a web view, or as
 * editable USFM marker text in an editor that sits behind a view switcher. onCreateView reads the
 * arguments and either opens the editor or builds the layout: optional border images, the web view
 * and a collection button. It then loads the page through refreshContent. Scripts in the page
 * report element positions back into public methods, and these positions drive scrolling and the
 * saving and restoring of the visible location. Link taps go through handleLink, and the selected
 * element ids feed highlighting, bookmarks, notes, copying and sharing. The host activity must
 * implement every listener interface that onAttach casts it to.
 */
package org.renvaren.app.android.scripture.chapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.MathUtils;
import com.flaviofaria.kenburnsview.Transition;
import com.flaviofaria.kenburnsview.TransitionGenerator;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.components.EditorHelper;
import org.renvaren.app.android.common.components.OnFontSizeChangedListener;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.components.OnTextChangedListener;
import org.renvaren.app.android.common.components.ReaderCallbacks;
import org.renvaren.app.android.common.components.ShareDialog;
import org.renvaren.app.android.common.components.TopImageView;
import org.renvaren.app.android.common.components.TransitionImageView;
import org.renvaren.app.android.common.components.WebViewContainer;
import org.renvaren.app.android.common.util.ColorUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReadingHistoryStore;
import org.renvaren.app.android.scripture.audio.AudioEventListener;
import org.renvaren.app.android.scripture.audio.AudioLoader;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.renvaren.app.android.scripture.components.UsfmEditor;
import org.renvaren.app.lib.common.settings.BorderMode;
import org.renvaren.app.lib.common.settings.ContentKind;
import org.renvaren.app.lib.common.settings.Decoration;
import org.renvaren.app.lib.common.settings.Inset;
import org.renvaren.app.lib.common.settings.Orientation;
import org.renvaren.app.lib.common.settings.Placement;
import org.renvaren.app.lib.common.settings.PlacementList;
import org.renvaren.app.lib.common.settings.Position;
import org.renvaren.app.lib.common.settings.styles.Marker;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.util.TextCleaner;
import org.renvaren.app.lib.annotation.Annotation;
import org.renvaren.app.lib.annotation.AnnotationHtmlWriter;
import org.renvaren.app.lib.annotation.AnnotationList;
import org.renvaren.app.lib.annotation.AnnotationType;
import org.renvaren.app.lib.document.AudioChapter;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.PhraseList;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.Verse;
import org.renvaren.app.lib.document.Document2;
import org.renvaren.app.lib.document.VerseRef;
import org.renvaren.app.lib.html.PaneLayout;
import org.renvaren.app.lib.scripture.html.ShareTextBuilder;
import org.renvaren.app.lib.layout.ProjectContext;
import org.renvaren.app.lib.core.words.Match;
import org.renvaren.app.lib.core.words.RankedWord;
import org.renvaren.app.lib.core.words.RankedWordList;
import org.renvaren.app.lib.core.words.Term;
import org.renvaren.app.lib.core.words.TermList;
import org.renvaren.app.lib.usfm.convert.UsfmConverter;

/**
 * Fragment to show a book chapter.
 */
public class ChapterFragment extends BaseScriptureFragment implements
		GestureDetector.OnGestureListener, KenBurnsView.TransitionListener {
	/**
	 * Page being shown. It is null for the introduction page, and refreshContent and loadText set
	 * it from getCurrentChapter.
	 */
	private Verse currentChapter = null;
	private String bookId = "";
	private String bookCollectionId = "";
	/**
	 * Position of this page in the book as displayed. getCurrentChapter turns it into a chapter
	 * index, reversing it for right-to-left collections and shifting it by one when the book has
	 * an introduction.
	 */
	private int pageIndex = -1;
	/**
	 * Which pane this fragment fills in a two-pane layout (0 or 1). It picks the style selectors,
	 * the margin side and part of the border image cache key.
	 */
	private int paneIndex = 0;
	private View rootView;
	private ViewSwitcher viewSwitcher;
	private ImageView borderTopLeft;
	private ImageView borderTop;
	private ImageView borderTopRight;
	private ImageView borderLeft;
	private ImageView borderRight;
	private ImageView borderBottomLeft;
	private ImageView borderBottom;
	private ImageView borderBottomRight;
	private TopImageView topImageView = null;
	private TransitionImageView fullWidthImageView = null;
	private TextView configButton = null;
	private WebViewContainer webViewContainer;
	private UsfmEditor editor;
	/**
	 * Zoom level last applied to the page and editor. setFontSize and syncFontSize compare against
	 * it so an unchanged size is not sent to the page again.
	 */
	private int fontSize = 0;
	private EditorHelper editorHelper;
	private Typeface bodyTypeface;
	private ShareTextBuilder shareTextBuilder;
	/**
	 * Time of the last pinch zoom step, used to allow at most one step per 100 ms.
	 */
	private long lastZoomTime = 0;
	private PopupWindow popupWindow;
	/**
	 * Scroll mode passed to highlightVerse. A value of 2 makes scrollToVerseRange always scroll
	 * smoothly.
	 */
	private int scrollMode = 0;
	/**
	 * Set after any link is handled, so the confirmed single tap for the same touch is not also
	 * sent to the tap listener. The next confirmed single tap clears it.
	 */
	private boolean skipTapAction = false;
	/**
	 * Section heading ids with their top offsets in page units, filled by addSectionPosition.
	 * scrollToVerseRange reads them.
	 */
	private RankedWordList sectionPositions;
	/**
	 * Set by setFontSize because reflowed text moves every element, so the next lookup reloads the
	 * positions.
	 */
	private boolean sectionPositionsStale = false;
	/**
	 * Element ids with their top offsets in page units, filled by addVersePosition. Verse
	 * references are collapsed to one entry per verse.
	 */
	private RankedWordList versePositions;
	private boolean versePositionsStale = false;
	/**
	 * Web view scale captured when positions are loaded. It converts page units to scroll pixels.
	 */
	private float scale;
	/**
	 * True from the start of loadVersePositions until clearScrollLock. While it is set, the
	 * position lookups return nothing and scrollToLocation does not scroll.
	 */
	private boolean scrollLocked = false;
	/**
	 * Element id waiting for the web view to become ready. scrollToVerse retries it every 100 ms,
	 * and onPageRestore also retries it.
	 */
	private String pendingScrollTarget = null;
	private int extraBottomPadding = 0;
	/**
	 * Verse id restored from saved state. onPageReady prefers it over the project's go-to
	 * reference.
	 */
	private String pendingPositionId = null;
	private Runnable delayedScrollRunnable;
	private Runnable delayedBookmarkRunnable;

	private Handler handler = new Handler();
	/**
	 * Web view scroll offset recorded each time the page state is saved. It is the basis for the
	 * saved position and the reported visible range.
	 */
	private int lastScrollY = 0;
	/**
	 * Time of the last touch event on the web view. wasRecentlyScrolled treats touches within one
	 * second as user scrolling.
	 */
	private long lastScrollTime = 0;
	private boolean textHidden = false;
	private GestureDetector gestureDetector = null;
	private ScaleGestureDetector scaleDetector = null;
	/**
	 * Ids of the elements the user has selected, in selection order. The first one is the anchor
	 * for bookmarks and notes.
	 */
	private TermList selectedElements;
	private OnScreenTapListener tapListener = null;
	private OnPageLoadedListener pageLoadedListener = null;
	private OnFontSizeChangedListener fontSizeListener = null;
	private OnTextChangedListener textChangedListener = null;
	private OnScrollPositionChangedListener scrollListener = null;
	private FootnoteDialogFragment.FootnoteListener popupLinkListener = null;
	private OnVerseSelectedListener verseSelectedListener = null;
	private AudioEventListener audioListener = null;
	private OnLayoutListener layoutListener = null;
	private SelectedTextListener selectedTextListener = null;
	
    /**
     * Receives the visible location after a user scroll, together with the collection id of this
     * page.
     */
    public interface OnScrollPositionChangedListener {
        public void onScrollPositionChanged(Match loc, String bookGroupId);
    }
    public interface OnVerseSelectedListener {
        public void onVerseSelected(String verse);
    }
    /**
     * Called when the pane showing the project's current page has finished loading.
     */
    public interface OnPageLoadedListener {
        public void onPageLoaded();
    }
    /**
     * onPreviousPage is also the action of the collection button.
     */
    public interface OnLayoutListener {
        public void onPreviousPage();
        public void onNextPage();
    }

    /**
     * Receives the lifecycle of a text selection, and the bookmark state of its first element.
     */
    public interface SelectedTextListener {
    	public void onSelectionChanged(Project2 collection, Document book, Verse chapter, TermList selElems);
    	public void onSelectionStarted();
    	public void onSelectionEnded();
    	public void onBookmarkStateChanged(boolean hasBookmark);
    	public void onElementSelected(int paneIndex);
    	public void onElementDeselected(int paneIndex);
    	public void applyHighlight(int highlight);
    	public void removeHighlight();
    }
    
	/**
	 * Creates a new instance of a chapter fragment.
	 */
	public static ChapterFragment newInstance(String bookId,
			String bookCollectionId, int pageIndex, int paneIndex) {
		// The arguments are kept in a Bundle so the platform can recreate the fragment with the
		// same values. onCreateView reads them back under the same keys.
		ChapterFragment f = new ChapterFragment();
		Bundle args = new Bundle();
		args.putString("book-id", bookId);
		args.putString("book-collection-id", bookCollectionId);
		args.putInt("page-index", pageIndex);
		args.putInt("pane-index", paneIndex);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		notifyProjectMissing();
		bookId = getArguments().getString("book-id");
		bookCollectionId = getArguments().getString("book-collection-id");
		pageIndex = getArguments().getInt("page-index", 0);
		paneIndex = getArguments().getInt("pane-index", 0);
		// A fresh selection is made for every view, so selections do not survive recreation.
		selectedElements = new TermList();
		// Only the visible verse id and the hidden-text flag survive recreation.
		if (savedInstanceState != null) {
			pendingPositionId = savedInstanceState.getString("state-current-position-id");
			textHidden = savedInstanceState.getBoolean("state-text-hidden");
		}

		rootView = inflater.inflate(	R.layout.fragment_chapter, 
										container, false);
		viewSwitcher = (ViewSwitcher)rootView.findViewById(R.id.viewSwitcher);
		if (hasProject()) {
			Document book = getCurrentBook();    // the introduction page has no chapter
			// When no chapter sits at this position and the book exists, the introduction stands
			// in for the page. With no book, the page is null.
			Verse page = (getCurrentChapter() != null || book == null ? getCurrentChapter() : book.getIntroduction());
			// During initial navigation, the page that is the project's current chapter (compared
			// by identity) opens straight into the editor. Every other page gets the normal
			// reading layout.
			if (getProject().isInitialNavigation() && (project.getCurrentChapter() == page))
				openEditor();
			else
				refreshLayout();
		}
		
		// Scroll retries post this runnable, which scrolls to whatever target is pending when it
		// runs.
		delayedScrollRunnable = new Runnable() {

			@Override
			public void run() {
				scrollToVerse(pendingScrollTarget);
			}
		};
		// toggleBookmark posts this runnable so the selection ends 200 ms after the bookmark
		// change.
		delayedBookmarkRunnable = new Runnable() {

			@Override
			public void run() {
				onSelectionCleared();
			}
		};
		return rootView;
	}
	
	/**
	 * Illustrated chapters get no web view, border or button, only the picture added by
	 * refreshContent. With border images the web view sits in the middle row between the side
	 * images; otherwise it fills the container.
	 */
	private void refreshLayout() {
		if (!isIllustratedChapter()) {
			FrameLayout containerFrame = (FrameLayout)rootView.findViewById(R.id.viewerPage);
			LinearLayout viewerContainer = (LinearLayout)rootView.findViewById(R.id.viewerContainer);
			if (hasBorderImages()) {
				addTopImageRow(viewerContainer);
				addSideImagesRow(viewerContainer);
				addBottomImageRow(viewerContainer);
			} else
				addWebView(viewerContainer, false);
			addConfigButton(containerFrame);
			setupJsInterface();
		}
		refreshContent();
	}

	/**
	 * The corner views take their width from their content, and the middle view has zero width and
	 * weight 1, so it stretches across the space between them.
	 */
	private void addTopImageRow(LinearLayout container) {
		LinearLayout topRow = new LinearLayout(getActivity());
		topRow.setOrientation(LinearLayout.HORIZONTAL);
		topRow.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
		borderTopLeft = createImageView(LinearLayout.LayoutParams.WRAP_CONTENT, 
										LinearLayout.LayoutParams.MATCH_PARENT, 
										0);
		topRow.addView(borderTopLeft);
		borderTop = createImageView(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		topRow.addView(borderTop);
		borderTopRight = createImageView(LinearLayout.LayoutParams.WRAP_CONTENT, 
										 LinearLayout.LayoutParams.MATCH_PARENT, 
										 0);
		topRow.addView(borderTopRight);
		container.addView(topRow);
	}

	/**
	 * Zero width or height combined with a weight lets the view share the leftover space. FIT_XY
	 * stretches the image to the bounds that scaleImage sets.
	 */
	private ImageView createImageView(int width, int height, float weight) {
		ImageView imageView = new ImageView(getActivity());
		LinearLayout.LayoutParams imageLayout = 
			new LinearLayout.LayoutParams(	width,
											height,
											weight);
		imageView.setLayoutParams(imageLayout);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return imageView;
	}
	
	/**
	 * Zero height with weight 1 gives this row all the height left over after the top and bottom
	 * rows.
	 */
	private void addSideImagesRow(LinearLayout container) {
		LinearLayout midRow = new LinearLayout(getActivity());
		midRow.setOrientation(LinearLayout.HORIZONTAL);
		midRow.setLayoutParams(new LinearLayout.LayoutParams(   
										LinearLayout.LayoutParams.MATCH_PARENT,
										0,
										1));
		midRow.setGravity(Gravity.CENTER);
		borderLeft = createImageView(LinearLayout.LayoutParams.WRAP_CONTENT, 
										LinearLayout.LayoutParams.MATCH_PARENT, 
										0);
		midRow.addView(borderLeft);
		addWebView(midRow, true);
		borderRight = createImageView(LinearLayout.LayoutParams.WRAP_CONTENT, 
										LinearLayout.LayoutParams.MATCH_PARENT, 
										0);
		midRow.addView(borderRight);
		container.addView(midRow);
	}
	
	private void addBottomImageRow(LinearLayout container) {
		LinearLayout bottomRow = new LinearLayout(getActivity());
		bottomRow.setOrientation(LinearLayout.HORIZONTAL);
		bottomRow.setLayoutParams(new LinearLayout.LayoutParams(   
										LinearLayout.LayoutParams.MATCH_PARENT,
		                				LinearLayout.LayoutParams.WRAP_CONTENT));

		borderBottomLeft = createImageView(LinearLayout.LayoutParams.WRAP_CONTENT, 
										LinearLayout.LayoutParams.MATCH_PARENT, 
										0);
		bottomRow.addView(borderBottomLeft);
		borderBottom = createImageView(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		bottomRow.addView(borderBottom);
		borderBottomRight = createImageView(LinearLayout.LayoutParams.WRAP_CONTENT, 
										LinearLayout.LayoutParams.MATCH_PARENT, 
										0);
		bottomRow.addView(borderBottomRight);
		container.addView(bottomRow);
	}

	/**
	 * When fillWidth is set, the web view sits between side images and takes the remaining width.
	 * Otherwise it fills the container, and in two-pane portrait mode it gets a 12 px gap on the
	 * edge facing the other pane: below for pane 0, above for pane 1.
	 */
	private void addWebView(LinearLayout outerContainer, boolean fillWidth) {
		webViewContainer = createWebViewContainer();
		int backColor = getBackgroundColor();
		webViewContainer.setBackgroundColor(backColor);
		LinearLayout.LayoutParams paneLayout = null;
		if (fillWidth)
			paneLayout = new LinearLayout.LayoutParams(
										0,
										LinearLayout.LayoutParams.MATCH_PARENT,
										1);
		else {
			paneLayout = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.MATCH_PARENT);
			if (getProjectConfig().getLayouts().getMode() == PaneLayout.TWO_PANE && isPortraitMode())
				if (paneIndex == 0)
					paneLayout.setMargins(0, 0, 0, 12);
				else
					paneLayout.setMargins(0, 12, 0, 0);
		}
		webViewContainer.setLayoutParams(paneLayout);
		outerContainer.addView(webViewContainer);
	}

	/**
	 * Styles the collection button from the selector of its pane. The background falls back to the
	 * page background and the border to light gray; corners are rounded by 6 and the stroke is 1
	 * dp.
	 */
	private void updateConfigButtonStyle() {
		if (configButton != null) {
			String selector = "";
			if (paneIndex == 0)
				selector = "ui.pane1.name";
			else
				selector = "ui.pane2.name";
			FontManager.INSTANCE.applyStyleToView(getProject(), configButton, selector, getActivity());
			
			String background_color = getProjectConfig().formatMarkerDefault(selector, "background-color");
			int backColor = ColorUtils.parseColor(background_color, getBackgroundColor());
			String borderColor = getProjectConfig().formatMarkerDefault(selector, "border-color");
			int bdColor = ColorUtils.parseColor(borderColor, Color.LTGRAY);
			
			GradientDrawable shape = new GradientDrawable();
			shape.setColor(backColor);
			shape.setCornerRadius(6);
			shape.setStroke(dpToPx(1), bdColor);
			setBackgroundDrawable(configButton, shape);
		}
	}
	
	/**
	 * setBackground only exists from Jelly Bean on, so older platforms use the deprecated call.
	 */
	@SuppressLint("NewApi") 
	private void setBackgroundDrawable(View control, Drawable shape) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			control.setBackground(shape);
		else
			control.setBackgroundDrawable(shape);
	}

	private void addConfigButton(FrameLayout containerFrame) {
		// The button appears only when the project holds more than one collection and the
		// reference source enables it.
		boolean showConfigButton = getProject().getReferenceSource().getProperties().getBoolean("layout-show-config-button");
		
		if (project.getProjects().size() > 1 && showConfigButton) {
			configButton = new TextView(getActivity());
			configButton.setPadding(12, 3, 12, 3);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
										FrameLayout.LayoutParams.WRAP_CONTENT, 
										FrameLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, dpToPx(2), dpToPx(4), 0);
			// Anchored to the top end corner of the page frame, 2 dp from the top and 4 dp from
			// the end.
			params.gravity = Gravity.TOP | Gravity.END;
			configButton.setLayoutParams(params);
			updateConfigButtonStyle();
			Project2 collection = getCurrentCollection();
			if (collection != null) {
				String bookName = collection.getDisplayName();
				configButton.setText(bookName);
			}
	    	containerFrame.addView(configButton);

			configButton.setOnClickListener(
					new View.OnClickListener() {
					    public void onClick(View v) {
					    	layoutListener.onPreviousPage();
					    }
					});
		}
	}

	/**
	 * The callbacks and touch handling are registered between beginSetup and endSetup on the
	 * container.
	 */
	private void setupJsInterface() {
		setupWebView(getWebView(), "JsInterface");
		getWebView().setBackgroundColor(getBackgroundColor());
		getWebView().beginSetup();
		setupGestures();
		getWebView().setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// The scale detector, which exists only with pinch zoom, sees each event
						// before the gesture detector. Every touch event stamps lastScrollTime,
						// and that is how wasRecentlyScrolled recognises user scrolling.
						if (scaleDetector != null)
							scaleDetector.onTouchEvent(event);
						boolean result = gestureDetector.onTouchEvent(event);
						lastScrollTime = System.currentTimeMillis();
						return result;
					}
				});
		getWebView().endSetup();
	}

	/**
	 * Bridges page events to the fragment. A page restore finishes any scroll that was waiting for
	 * the page to be ready.
	 */
	private void setupWebView(WebViewContainer webViewContainer, String name) {
		Object jsInterface = createJsInterface();
		webViewContainer.addInterface(new ReaderCallbacks() {			
			@Override
			public void onPageReady() {
				ChapterFragment.this.onPageReady();
			}
			@Override
			public void onLinkClicked(String linkUrl) {
				ChapterFragment.this.handleLink(linkUrl);
			}
			@Override
			public void onPageRestore() {
				if (hasPendingScroll())
					scrollToVerse(pendingScrollTarget);
			}
			@Override
			public void onPageSaved() {
				ChapterFragment.this.onPageStateSaved();
			}
		}, jsInterface, name);
	}

	private Object createJsInterface() {
		return getScriptureApp().getJsInterfaceBuilder().build(getActivity(), this);
	}

	private boolean hasPendingScroll() {
		return StringUtils.isNotEmpty(pendingScrollTarget);
	}
	
	/**
	 * Runs when the page reports its state as saved. It reloads the verse positions if they are
	 * missing or stale and records the scroll offset. The visible range goes to the scroll
	 * listener only if the web view was touched in the last second. Right after a reload the range
	 * is null, because the reload sets scrollLocked.
	 */
	private void onPageStateSaved() {
		if (versePositions == null || versePositionsStale)
			loadVersePositions();
		lastScrollY = getWebView().getScrollYPosition();
    	if (wasRecentlyScrolled()) {
			Match loc = getVisibleVerseRange();
			scrollListener.onScrollPositionChanged(loc, bookCollectionId);
    	}
	}

	private void setupGestures() {
		gestureDetector = new GestureDetector(getActivity(), this);
		// A confirmed single tap goes to the tap listener unless a link has just been handled.
		// Double taps always go through.
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			public boolean onSingleTapConfirmed(MotionEvent event) {
				if (!skipTapAction)
					tapListener.onSingleTap();
				skipTapAction = false;
				return false;
			}
			public boolean onDoubleTap(MotionEvent event) {
				tapListener.onDoubleTap();
				return true;
			}
			public boolean onDoubleTapEvent(MotionEvent event) {
				return false;
			}
		});
		if (isPinchZoomEnabled())
			scaleDetector = new ScaleGestureDetector(getActivity(), new PinchZoomListener());
	}

	private boolean wasRecentlyScrolled() {
		return (System.currentTimeMillis() - lastScrollTime < 1000);
	}
	
	/**
	 * In two-pane mode each pane uses its own selector instead of ui.background. A missing or
	 * unparsable colour gives white.
	 */
	private int getBackgroundColor() {
		String selector = "ui.background";
		if (getProjectConfig().getLayouts().getMode() == PaneLayout.TWO_PANE)
			if (paneIndex == 0)
				selector = "ui.pane1";
			else
				selector = "ui.pane2";
		String background_color = getProjectConfig().formatMarkerDefault(selector, "background-color");
		return ColorUtils.parseColor(background_color, Color.WHITE);
	}
	
	private boolean isPinchZoomEnabled() {
		return getProjectConfig().hasFeature("pinch-zoom");
	}
	
	/**
	 * Each step zooms by one project level in the direction of the pinch, at most once per 100 ms.
	 * The factor is truncated to a percentage: 1.04 gives 104 and zooms in, 0.995 gives 99 and
	 * zooms out, and 1.009 gives 100 and changes nothing. The font size listener is still notified
	 * and the timer reset.
	 */
	private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
			if ((System.currentTimeMillis() - lastZoomTime) > 100) {
        		float scale = detector.getScaleFactor();
	            ProjectContext context = getProjectConfig();
	            int scaleAmount = (int)(scale * 100);
	            if (scaleAmount > 100) {
	    			context.zoomIn();
	    			setFontSize(context.getZoomLevel());
	            } else if (scaleAmount < 100) {
	    			context.zoomOut();
	    			setFontSize(context.getZoomLevel());
	            }
				fontSizeListener.onFontSizeChanged();
				lastZoomTime = System.currentTimeMillis();
			}
            return true;
        }
    }
	
	private void onPageReady() {
		hideBusyIndicator();
	    boolean isCurrentPane = false;
	    // Pane 0 counts as current when its chapter is the project's current chapter object. Pane
	    // 1 counts as current when the verse numbers match, with 0 standing for a missing chapter,
	    // so two introduction pages also match.
	    if (paneIndex == 0)
	    	isCurrentPane = (currentChapter == getProject().getCurrentChapter());
	    else if (paneIndex == 1)
	    	isCurrentPane = (((currentChapter != null) ? currentChapter.getVerse() : 0) ==
	                		 ((getProject().getCurrentChapter() != null) ? getProject().getCurrentChapter().getVerse() : 0));
	    if (isCurrentPane) {
		   	pageLoadedListener.onPageLoaded();

		   	String toVerse;
		   	// A restored position wins over the project's go-to reference.
		   	if (pendingPositionId != null)
		   		toVerse = pendingPositionId;
		   	else
		   		toVerse = getProject().getGoToReference();
		    if (StringUtils.isNotEmpty(toVerse)) {
		    	// After a reload, the target is highlighted and scrolled to (mode 1), the flag is
		    	// cleared, and the highlight fades over 3000 ms back to the ui.background colour.
		    	// The fade is skipped when no highlight colour is set.
		    	if (getProject().getRootConfig().isReloadPending()) {
		    		String color = getHighlightColor();
		    		highlightVerse(toVerse, color, 1);
		    		getProject().getRootConfig().setReloadPending(false);
		    		if (StringUtils.isNotEmpty(color))
						fadeElement(toVerse, color, getProjectConfig().formatMarkerDefault("ui.background", "background-color"), "background-color");
		    	} else
		    		scrollToVerse(toVerse);
		    }
	    	maybeFetchAudio();
	    }
	}

	/**
	 * Audio is looked up only when playback is off, the book has no audio yet, no earlier search
	 * is recorded, and the book lists audio of one of the three kinds. The flag is stored in the
	 * book's durations before the loader starts, so later page loads skip the search while the
	 * flag holds.
	 */
	private void maybeFetchAudio() {
		Document book = getCurrentBook();
		if (getPlayState() == PlaybackState.OFF && !book.hasAudio() &&
				!book.getDurations().getBoolean("searched-for-audio", false) && 
			(book.hasSongOfKind(ContentKind.FCBH) ||
			 book.hasSongOfKind(ContentKind.DOWNLOAD) ||
			 book.hasSongOfKind(ContentKind.FOLDER))) {
			getCurrentBook().getDurations().setBoolean("searched-for-audio", true);
			AudioLoader fetcher = new AudioLoader();
			fetcher.setDownloader(getAudioDownloader());
			fetcher.setProject(getProject());
			fetcher.setDocument(book);
			fetcher.execute();
		}
	}

	private String getHighlightColor() {
		return getProjectConfig().formatMarkerDefault("highlighting", "background-color");
	}
	
	/**
	 * Hidden text empties the web view. Otherwise it records the chapter and adds the top image.
	 * For a normal layout it positions the border images, loads audio timings and loads HTML for
	 * the introduction or the chapter. If there is neither, an empty string is loaded. Illustrated
	 * chapters only load timings.
	 */
	public void refreshContent() {
		String bookText = "";
		Document book = getCurrentBook();
		if (isTextHidden()) {
			if (hasWebView())
				getWebView().clearContent();
		} else if (book != null) {
			currentChapter = getCurrentChapter();
			loadTopImage();
			if (!isIllustratedChapter()) {
				layoutBorderImages();
				shareTextBuilder = getComponents().getShareTextBuilder();
				if (book.hasIntroduction() && (currentChapter == null)) {
					getAudioDownloader().loadTimings(book, book.getIntroduction());
					bookText = shareTextBuilder.build(book);
				}
				else if (currentChapter != null) {
					// The busy indicator is shown only for the project's current chapter.
					// onPageReady or onPause hides it.
					if (currentChapter == getProject().getCurrentChapter())
						showBusyIndicator();
					getAudioDownloader().loadTimings(book, currentChapter);
					bookText = shareTextBuilder.build(getCurrentCollection(), book, currentChapter);
				}
				// Recorded so syncFontSize and setFontSize can see whether the zoom changed.
				fontSize = getProjectConfig().getZoomLevel();
				if (hasWebView())
					getWebView().loadHtml(bookText);
			} else {
				Verse illustrated = (currentChapter != null ? currentChapter : book.getIntroduction());
				getAudioDownloader().loadTimings(book, illustrated);
			}
		}
	}
	
	private boolean hasWebView() {
		return (getWebView() != null);
	}

	public WebViewContainer getWebView() {
		return webViewContainer;
	}
	
	/**
	 * Picture-story books shown in landscape are displayed as images only, with no text view.
	 */
	private boolean isIllustratedChapter() {
		return isLandscapeMode() && Document.isPictureStoryDocument(getCurrentBook());
	}

	private void layoutBorderImages() {
		if (hasBorderImages()) {
			PlacementList placements = getProjectConfig().getBorderPlacements();
			float widthFactor = 1;
			float heightFactor = 1;
			// The factors are display size divided by the grid size. In portrait with fewer rows
			// than columns the axes swap. For example, a 1080×1920 portrait display with 3 rows
			// and 5 columns gives widthFactor 1080/3 = 360 and heightFactor 1920/5 = 384.
			if (isPortraitMode() && (placements.getRowCount() < placements.getColumnCount())) {
				widthFactor = (float)getDisplayWidth() / (float)placements.getRowCount();
				heightFactor = (float)getDisplayHeight() / (float)placements.getColumnCount();
			} else {
				widthFactor = (float)getDisplayWidth() / (float)placements.getColumnCount();
				heightFactor = (float)getDisplayHeight() / (float)placements.getRowCount();
			}						
			// Mode 1 sizes only the height (top and bottom edges), mode 2 only the width (sides),
			// and mode 3 both (corners).
			loadBorderImage(borderTop, Position.TOP, 1, widthFactor, heightFactor);
			loadBorderImage(borderTopLeft, Position.TOP_LEFT, 3, widthFactor, heightFactor);
			loadBorderImage(borderTopRight, Position.TOP_RIGHT, 3, widthFactor, heightFactor);
			loadBorderImage(borderLeft, Position.LEFT, 2, widthFactor, heightFactor);
			loadBorderImage(borderRight, Position.RIGHT, 2, widthFactor, heightFactor);
			loadBorderImage(borderBottom, Position.BOTTOM, 1, widthFactor, heightFactor);
			loadBorderImage(borderBottomLeft, Position.BOTTOM_LEFT, 3, widthFactor, heightFactor);
			loadBorderImage(borderBottomRight, Position.BOTTOM_RIGHT, 3, widthFactor, heightFactor);
		}
	}

	private void loadBorderImage(ImageView view, Position position, int mode, float widthFactor, float heightFactor) {
		String fileName = getBorderImagePath(position);
		if (StringUtils.isNotEmpty(fileName) && (view != null)) {
			// The key includes the theme and pane because applyThemeToImage recolours using the
			// pane's background. A cached drawable is reused without recolouring.
			String key = fileName + "_" + getProjectConfig().getTheme() + "_" + Integer.toString(paneIndex);
			Drawable drawable = getComponents().getImageCache().get(key);
			if (drawable != null) {
				scaleImage(view, drawable, mode, widthFactor, heightFactor);
	    		setBackgroundDrawable(view, drawable);
			} else {
			     try {
					InputStream ims = getAssetManager().open(fileName);
					drawable = Drawable.createFromStream(ims, null);
					ims.close();
					drawable = applyThemeToImage(drawable);
					scaleImage(view, drawable, mode, widthFactor, heightFactor);
		    		setBackgroundDrawable(view, drawable);
					getComponents().getImageCache().put(key, drawable);
				} catch (IOException e) {
					Log.e("Images", "Failed to load border image: " + e.getMessage());
				}
		     }			
		}
	}

	/**
	 * Sets the image's natural size times the factors on the view's existing layout params. Any
	 * mode other than 1, 2 or 3 leaves them unchanged.
	 */
	private void scaleImage(ImageView view, Drawable drawable, int mode, float widthFactor, float heightFactor) {
		ViewGroup.LayoutParams lps = view.getLayoutParams();

		int fullHeight = drawable.getIntrinsicHeight();
		int fullWidth = drawable.getIntrinsicWidth();
		switch (mode) {
			case 2:
				lps.width = (int)(fullWidth * widthFactor);
				break;
			case 1:
				lps.height = (int)(fullHeight * heightFactor);
				break;
			case 3:
				lps.width = (int)(fullWidth * widthFactor);
				lps.height = (int)(fullHeight * heightFactor);
				break;
			default:
				break;
		}
		view.setLayoutParams(lps);
	}
	
	private Drawable applyThemeToImage(Drawable drawable) {
	    String theme = getProjectConfig().getTheme();
	    // The drawable must be a bitmap. Copying it into a mutable ARGB_8888 bitmap lets the
	    // colours be replaced without touching the asset's bitmap.
	    BitmapDrawable bitmapDw = (BitmapDrawable)drawable;
	    Bitmap bitmap = bitmapDw.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
	    // Colours within a threshold of 20 of white become the page background. In Sepia,
	    // near-black becomes the stylesheet text colour.
	    if (theme.equals("Sepia")) {
	    	replaceColor(bitmap, Color.WHITE, getBackgroundColor(), 20);
	    	replaceColor(bitmap, Color.BLACK, ColorUtils.parseColor(getProjectConfig().getStylesheet().getColor("TextColor", theme), Color.BLACK), 20);
	    } else if (theme.equals("Dark")) {
	    	// In the Dark theme, white first becomes an exact gray and only turns into the
	    	// background after black has become the text colour. Pixels that were white are
	    	// therefore not yet dark when near-black pixels are matched. The final step uses
	    	// threshold 0, so it only changes that exact gray.
	    	int darkGray = Color.rgb(197, 198, 199);
	    	replaceColor(bitmap, Color.WHITE, darkGray, 20);
	    	replaceColor(bitmap, Color.BLACK, ColorUtils.parseColor(getProjectConfig().getStylesheet().getColor("TextColor", theme), Color.WHITE), 20);
	    	replaceColor(bitmap, darkGray, getBackgroundColor(), 0);
	    } else
	    	replaceColor(bitmap, Color.WHITE, getBackgroundColor(), 20);
	    return new BitmapDrawable(getResources(), bitmap);
	}

	private void replaceColor(Bitmap bitmap, int oldColor, int newColor, int threshold) {
		ColorUtils.replaceColor(bitmap, oldColor, newColor, threshold);
	}
	
	/**
	 * Borders need the project's border setting and an eligible page, which is the introduction
	 * when there is no chapter. After that the border-enabled preference decides, defaulting to
	 * on.
	 */
	private boolean hasBorderImages() {
		boolean result = false;
		if (getProject().isShowBorder()) {
			Verse verse = (currentChapter != null ? currentChapter : getCurrentChapter());
			if (verse == null && getCurrentBook() != null)
				verse = getCurrentBook().getIntroduction();
		    result = getProject().isImageEligible(getCurrentBook(), verse);
		}
		if (result)
			return getProjectConfig().getPrefStore().getBoolean("border-enabled", true);
		else
			return result;
	}

	private String getBorderImagePath(Position position) {
		Placement placement = null;
		Orientation orientation = isPortraitMode() ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
		placement = getProject().getRootConfig().getBorderPlacements().findPlacement(position, orientation);
		// An empty name means no placement exists for this position and orientation, and
		// loadBorderImage then skips the view.
		return (placement != null ? placement.getName() : "");
	}

	/**
	 * For an animated timeline the picture goes into a transition view; otherwise it goes into a
	 * static top image view. Either way it is inserted at index 0, above the text. Illustrated
	 * chapters get black backgrounds even when no drawable loads. Read failures and out-of-memory
	 * errors are logged and the page continues without the image.
	 */
	private void loadTopImage() {
		String fileName = getTopImagePath();
		if (StringUtils.isNotEmpty(fileName)) {
			LinearLayout viewerContainer = (LinearLayout)rootView.findViewById(R.id.viewerContainer);
		     try {
				Drawable drawable = getImageCache().loadDrawable(fileName);
				if (drawable != null) {
					Verse verse = (currentChapter != null ? currentChapter : getCurrentBook().getIntroduction());
					if (verse.hasTimeline()) {
						// The timeline gets the picture's size in screen pixels, natural size
						// times density, before its mode is checked.
						float density = getResources().getDisplayMetrics().density;
				        int imageWidth = (int)(drawable.getIntrinsicWidth() * density);
				        int imageHeight = (int)(drawable.getIntrinsicHeight() * density);
						verse.getTimeline().setWidth(imageWidth);
						verse.getTimeline().setHeight(imageHeight);
					}
					boolean hasTimeline = verse.hasTimeline() && 
							verse.getTimeline().getMode() != BorderMode.NONE;
					if (hasTimeline) {
						fullWidthImageView = createFullWidthImageView(drawable);
						viewerContainer.addView(fullWidthImageView, 0);
						startTransition(verse);
					} else {
						topImageView = createTopImageView(drawable);
						viewerContainer.addView(topImageView, 0);
					}
				}
			    if (isIllustratedChapter()) {
			    	rootView.setBackgroundColor(Color.BLACK);
			    	viewerContainer.setBackgroundColor(Color.BLACK);
			    }
			} catch (IOException e) {
				Log.e("Images", "Failed to load top image: " + e.getMessage());
			} catch (OutOfMemoryError e) {
				Log.e("Images", "Out of memory error loading image '" + fileName + "'");
			}
		}
	}

	/**
	 * The animation lasts as long as the page's audio, so the pan matches playback;
	 * getChapterDuration falls back to 5 seconds.
	 */
	private void startTransition(Verse verse) {
		if (verse.hasTimeline()) {
			int durationInMs = getChapterDuration(verse);
			PageTransitionGenerator generator = new PageTransitionGenerator(verse.getTimeline(), durationInMs);
			fullWidthImageView.setTransitionGenerator(generator);
			fullWidthImageView.setTransitionListener(this);
		}
	}
	
	/**
	 * The chapter's own picture wins over the book-level one named by the book id. The result is
	 * null when neither exists.
	 */
	private String getTopImagePath() {
		String fileName = null;
		if (currentChapter != null && currentChapter.hasImageFilename())
			fileName = "illustrations/" + currentChapter.getImageFilename();
		else if (getCurrentBook().hasBookId())
			fileName = "illustrations/" + getCurrentBook().getBookId();
		return fileName;
	}

	private TopImageView createTopImageView(Drawable drawable) {
		TopImageView topImageView = new TopImageView(getActivity(), null);
		layoutImage(topImageView, drawable);
		topImageView.setAdjustViewBounds(true);
		topImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		topImageView.setOnScreenTapListener(tapListener);
	    topImageView.setImageDrawable(drawable);
	    topImageView.requestLayout();
	    return topImageView;
	}
	
	private TransitionImageView createFullWidthImageView(Drawable drawable) {
		TransitionImageView transitionImageView = new TransitionImageView(getActivity());
		layoutImage(transitionImageView, drawable);
		transitionImageView.setOnScreenTapListener(tapListener);
		// resume starts the pan animation as soon as the view is created.
		transitionImageView.resume();
	    transitionImageView.setImageDrawable(drawable);
	    transitionImageView.requestLayout();
	    return transitionImageView;
	}
	
	private void layoutImage(ImageView image, Drawable drawable) {
		if (!isIllustratedChapter()) {
			Rect bounds = computeImageBounds(drawable);
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(bounds.width(), bounds.height());
			// A full-width picture gets 4 px side margins; a narrowed one is centred with equal
			// margins, e.g. (1080 − 691) / 2 = 194. The top margin is 16 dp for audio-only books,
			// otherwise 4 dp.
			int margin = (bounds.width() == LinearLayout.LayoutParams.MATCH_PARENT ? 4 : (getDisplayWidth() - bounds.width()) / 2);
			lps.setMargins(margin, getCurrentBook().isAudioOnly() ? dpToPx(16) : dpToPx(4), margin, 8);
			image.setLayoutParams(lps);
		} else {
			// Illustrated chapter - scale image to fit the available area, keeping its aspect ratio
			int width, height, margin;
			// The area is the display minus the action and status bars; with the action bar
			// hidden, the real display width is used. Example: a 1920×1000 area and a 1600×1200
			// picture (ratio 1.333) give calcWidth 1333, which fits, so the margins are (1920 −
			// 1333) / 2 = 293 each. If calcWidth were wider than the area, the height would shrink
			// to width / ratio with no margin.
			height = getDisplayHeight();
			width = getDisplayWidth();
			
			if (isActionBarShowing())
				height -= getActionBarHeight();
			else
				width = getRealDisplayWidth();

			if (isStatusBarShowing())
				height -= getStatusBarHeight();
			float ratio = (float)drawable.getIntrinsicWidth()/(float)drawable.getIntrinsicHeight();
			int calcWidth = (int)(height * ratio);
			if (calcWidth > width) {
				height = (int)(width / ratio);
				margin = 0;
			} else {
				margin = (width - calcWidth) / 2;
				width = calcWidth;
			}
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(width, height);
			lps.setMargins(margin, 4, margin, 4);
			image.setLayoutParams(lps);
		}
	}

	/**
	 * A picture fills the width unless that would make it taller than the given percentage of the
	 * display height; then the height is capped and the width narrowed to keep the proportions.
	 * Example: a 1080×1920 display at 45% allows 864; an 800×1000 picture (scale 1.25) would be
	 * 1350 tall, so it becomes 864 high and 691 wide.
	 */
	private Rect computeImageBounds(Drawable drawable) {
		int width = LinearLayout.LayoutParams.MATCH_PARENT;
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		int percentHeight = getStoryImageMaxHeight();
		int displayWidth = getDisplayWidth();
		int maxHeight = (int) (getDisplayHeight() * percentHeight / 100d);
		
		double scale = (double)drawable.getIntrinsicHeight() / (double)drawable.getIntrinsicWidth();
		int calcHeight =  (int)(displayWidth * scale);
		
		if (calcHeight > maxHeight) {
			height = maxHeight;
			width = (int)(height / scale);
		}
		return new Rect(0,0,width,height);
	}

	private int getStoryImageMaxHeight() {
		int value = getCurrentBook().getFeatures().getInt("story-image-max-height");
		// Zero means the book sets no value, and 45% is used.
		if (value == 0)
			value = 45;
		return value;
	}

	private boolean hasTopImage() {
		return (getTopImageView() != null);
	}
	
	/**
	 * The animated view takes precedence when both exist.
	 */
	private ImageView getTopImageView() {
		return (fullWidthImageView != null ? fullWidthImageView : topImageView);
	}
	
	/**
	 * Rebuilds the editor text as one USFM marker per line. The introduction page gets the book
	 * headers, major titles and introduction markers. The first chapter of a book without an
	 * introduction also starts with the headers and titles. The text size is the project zoom in
	 * sp.
	 */
	private void loadText() {
		StringBuilder text = new StringBuilder();
		Document book = getCurrentBook();
		FontManager.INSTANCE.applyStyleTypefaceToView(project, editor, "body", bodyTypeface);
		if (book != null) {
			currentChapter = getCurrentChapter();
			if (book.hasIntroduction() && (currentChapter == null)) {
				appendVerses(book.getBookHeaders(), text);
				appendVerses(book.getMajorTitles(), text);
				appendVerses(book.getIntroduction().getMarkers(), text);
			}
			else if (currentChapter != null) {
				if (!book.hasIntroduction() && currentChapter == book.getFirstUnfiltered()) {
					appendVerses(book.getBookHeaders(), text);
					appendVerses(book.getMajorTitles(), text);
				}
				appendVerses(currentChapter.getMarkers(), text);
			}
			fontSize = getProjectConfig().getZoomLevel();
			editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			editor.setText(text.toString());
			editor.refresh();
			editorHelper.refresh();
		}
	}
	
	/**
	 * Each marker is written as a backslash, its key, then the value and text separated by spaces,
	 * with empty parts left out. For example, key c with value 3 and empty text gives "\c 3" on
	 * its own line.
	 */
	private void appendVerses(List<org.renvaren.app.lib.document.Annotation> verses, StringBuilder text) {
		for (org.renvaren.app.lib.document.Annotation verse : verses) {
			text.append("\\");
			text.append(verse.getKey());
			if (!verse.getValue().isEmpty())
				text.append(" ").append(verse.getValue());
			if (!verse.getText().isEmpty())
				text.append(" ").append(verse.getText());
			text.append("\n");
		}
	}
	
	/**
	 * Nothing is saved at the top of the page, or when no verse can be looked up because positions
	 * are missing or locked.
	 */
	private void saveCurrentPosition(Bundle savedInstanceState) {
		if (lastScrollY > 0) {
			String id = getCurrentVerseId(true);				
			if (StringUtils.isNotEmpty(id)) {
				savedInstanceState.putString("state-current-position-id", id);
				Log.d("ChapterFragment", "Save position: " + id);
			}
		}
	}

	/**
	 * Every callback comes from the host activity. Any interface it lacks makes attaching fail
	 * with a ClassCastException that names the interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
        	tapListener = (OnScreenTapListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnScreenTapListener");
        }
        try {
        	scrollListener = (OnScrollPositionChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnScrollPositionChangedListener");
        }
        try {
        	pageLoadedListener = (OnPageLoadedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPageLoadedListener");
        }
        try {
        	fontSizeListener = (OnFontSizeChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFontSizeChangedListener");
        }
        try {
        	textChangedListener = (OnTextChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTextChangedListener");
        }
        try {
        	popupLinkListener = (FootnoteDialogFragment.FootnoteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPopupLinkListener");
        }
        try {
        	verseSelectedListener = (OnVerseSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnVerseSelectedListener");
        }
        try {
        	audioListener = (AudioEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAudioEventListener");
        }
        try {
        	layoutListener = (OnLayoutListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLayoutListener");
        }
        try {
        	selectedTextListener = (SelectedTextListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSelectedTextListener");
        }
	}

	/**
	 * The page script reads headings with ids s1, s2 and so on until the first missing number, and
	 * reports their document-relative top and bottom through the JsInterface bridge. The list is
	 * replaced before the script runs, and the stale flag is cleared.
	 */
	private void loadSectionPositions() {
		sectionPositions = new RankedWordList();
		evaluateScript("(function getSectionHeadingPositions() { var i = 1; var el = document.getElementById('s' + i); var yTop = 0; var yBottom = 0; while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    yTop    = rect.top + window.pageYOffset;    yBottom = rect.bottom + window.pageYOffset;    JsInterface.addSectionHeadingPosition('s' + i, yTop, yBottom);   }  i++;  el = document.getElementById('s' + i); } })()");
		sectionPositionsStale = false;
	}

	/**
	 * Does nothing until the web view is ready. It captures the scale and starts a new list. It
	 * locks scrolling lookups, because the script reports every div that has an id and then
	 * signals that it has finished. Bottom edges are sent but addVersePosition keeps only the top.
	 */
	private void loadVersePositions() {
		if (hasWebView() && getWebView().isReady()) {
			scale = getWebView().getScale();
			versePositions = new RankedWordList();
			scrollLocked = true;
			versePositionsStale = false;
			evaluateScript("(function getVersePositions() { var nodes = document.getElementsByTagName('div'); var yTop = 0; var yBottom = 0; var i; for (i = 0; i < nodes.length; i++) {   var id = nodes[i].id;   if (id != '') {     var rect = nodes[i].getBoundingClientRect();     if (rect) {      yTop    = rect.top + window.pageYOffset;       yBottom = rect.bottom + window.pageYOffset;       JsInterface.addVersePosition(id, yTop, yBottom);     }  }}JsInterface.finishedUpdatingVersePositions(); })()");
		}
	}
	
	/**
	 * Returns null while positions are missing or locked. At scroll 0 it marks the top. Otherwise
	 * it walks the positions in list order to the first verse whose top is below the scroll line
	 * minus 10. The word is that verse, the note is the entry before it, and the score is the
	 * percentage of the gap between them still below the line. Example: scale 2 and scroll 900
	 * give 450; with the previous entry at 400 and the verse at 500, the score is (500 − 450) ×
	 * 100 / 100 = 50.
	 */
	private Match getVisibleVerseRange() {
		Match loc = null;
		if (scale > 0 && versePositions != null && !scrollLocked) {
			loc = new Match();
			if (lastScrollY > 0) {
				loc.setAtTop(false);
				int pixels = (int)(lastScrollY / scale);
				RankedWord prevVerse = null;
				for (RankedWord verse : versePositions) {
					if (verse.getRank() > (pixels - 10) && StringUtils.isWordRef(verse.getWord())) {
						loc.setWord(verse.getWord());
						if (prevVerse != null) {
							loc.setNote(prevVerse.getWord());
							int versePixels = verse.getRank() - prevVerse.getRank();
							// A zero gap would divide by zero, so the score is left unset.
							if (versePixels != 0)
								loc.setScore((verse.getRank() - pixels) * 100 / versePixels);
						}
						break;
					}
					prevVerse = verse;
				}
			} else
				loc.setAtTop(true);
		}
		return loc;
	}
	
	private void initEditor() {
		editor = (UsfmEditor)rootView.findViewById(R.id.editor);
		editorHelper = new EditorHelper(editor);
		// Every edit is forwarded, so the host can track unsaved changes.
		editor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged (Editable s) {
				textChangedListener.onTextChanged();
			}
		});
		// The typeface is looked up first because loadText applies it to the editor.
		bodyTypeface = FontManager.INSTANCE.getTypefaceForStyle(getScriptureApp(), getProject(), "body");
		loadText();
	}

    /**
     * Parses the editor lines with the project's style map back into the book: into the current
     * chapter, or the whole book when the introduction page is open. The book is then saved.
     */
    private void saveEditorText() {
    	String text = editor.getText().toString();
    	List<String> lines = StringUtils.split(text, '\n');
    	Document book = getCurrentBook();
    	UsfmConverter converter = new UsfmConverter(getProjectConfig().getStyleMap());
    	if (currentChapter != null)
    		converter.importInto(lines, book, currentChapter);
    	else
    		converter.reimportBook(lines, book);
    	getComponents().saveDocument(book);
	}
	
	/**
	 * The introduction counts as a displayed page.
	 */
	private int countDisplayedChapters(Document book, List<Verse> verses) {
		if (book.hasIntroduction())
			return (verses.size() + 1);
		else
			return verses.size();
	}

	/**
	 * Looks the book up by this fragment's id in the current collection and loads its content on
	 * first use. Returns null without a project or collection.
	 */
	private Document getCurrentBook() {
		Document book = null;
		if (hasProject()) {
			Project2 collection = getCurrentCollection();
			if (collection != null) {
				book = collection.findBookByAbbreviation(getBookId());
				if (book != null && !book.isLoaded())
					getComponents().loadBook(collection, book);
			}
		}
		return book;
	}

	private Project2 getCurrentCollection() {
		Project2 collection = getProject().getProject(bookCollectionId);
		// An unknown collection id falls back to the reference source.
		return (collection == null ? getProject().getReferenceSource() : collection);
	}

	private Verse getCurrentChapter() {
		Document book = getCurrentBook();
		if (book != null) {
			List<Verse> chapters;
			// With hide-empty-chapters, empty chapters are left out, so page indexes count only
			// visible pages.
			if (getProjectConfig().hasFeature("hide-empty-chapters"))
				chapters = book.getVisiblePages();
			else
				chapters = book.getPages();
			if (chapters != null) {
				int index = getPageIndex();
				// Pages run in reverse order for right-to-left collections
				if (getCurrentCollection().isRightToLeft())
					index = countDisplayedChapters(book, chapters) - index - 1;
				// Example: a right-to-left book with an introduction and 10 chapters has 11 pages.
				// Page 0 maps to 11 − 0 − 1 = 10, then 9, the last chapter. Page 10 maps to 0,
				// then −1, so it gives null, the introduction. Left-to-right, page 3 gives chapter
				// index 2.
				if (book.hasIntroduction())
					index--;
				if (index >= 0 && index < chapters.size())
					return chapters.get(index);
			}
		}
		return null;
	}

	private int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Applies the project zoom only if it differs from what this page last applied.
	 */
	private void syncFontSize() {
		ProjectContext context = getProjectConfig();
		if (context != null) {
			int newFontSize = context.getZoomLevel();
			if (fontSize != newFontSize)
				setFontSize(newFontSize);
		}
	}

	/**
	 * The introduction's notes are used when no chapter is shown.
	 */
	private Document2 getPageNotes() {
		return (currentChapter == null ? getCurrentBook().getIntroduction().getNotes() : currentChapter.getNotes());
	}
	
	@Override
	public void onPause() {
		// Hidden here so a busy indicator shown in refreshContent does not outlast the page.
		hideBusyIndicator();
		super.onPause();
	}
	
	private void fadeElement(String id, String color1, String color2, String property) {
		// Fades the element, or the id with 'a' appended when the plain id is missing, and then
		// the continuations with '+1', '+2' and so on, over 3000 ms using the page's fade
		// function. The colours are escaped for JavaScript.
		evaluateScript("(function fadeElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  fade(el, " + 
			TextCleaner.escapeJs(color1) + ", " + TextCleaner.escapeJs(color2) + ", '" + property + "', 3000);  i++;  el = document.getElementById(id + '+' + i); } })('" + id + "')");
	}
	
	/**
	 * Sets the body font size in px in the page and the editor size in sp. Both position lists are
	 * marked stale because the text reflows.
	 */
	public void setFontSize(int fontSize) {
		if (fontSize != this.fontSize) {
			String fontSizeStr = Integer.toString(fontSize) + "px";
			evaluateScript("(function changeFontSize() { var el = document.getElementsByTagName('body')[0]; el.style.fontSize = '" + fontSizeStr + "'; })()");
			this.fontSize = fontSize;
			if (editor != null)
				editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.fontSize);
			sectionPositionsStale = true;
			versePositionsStale = true;
		}
	}

	public void setExtraBottomPadding(int extraPadding) {
		// Subtracted from the web view height in getAvailableHeight, so content under this padding
		// does not count as visible.
		extraBottomPadding = extraPadding;
	}

	public int getExtraBottomPadding() {
		return extraBottomPadding;
	}
	
	public void highlightVerse(String id, String color, int scrollMode) {
		// Colours the element and its continuation parts the same way fadeElement finds them. Mode
		// 0 only colours; any other mode also scrolls there. In two-pane mode a verse reference is
		// also reported as the new scroll position.
		evaluateScript("(function colorElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  el.style.backgroundColor = '" + color + "';  i++;  el = document.getElementById(id + '+' + i); } })('" + id + "')");
		if (scrollMode != 0) {
			this.scrollMode = scrollMode;
			scrollToVerse(id);
			if (getProjectConfig().getLayouts().getMode() == PaneLayout.TWO_PANE && StringUtils.isWordRef(id)) {
				String verseRef = StringUtils.toVerseId(id);
				Match loc = new Match(verseRef);
				scrollListener.onScrollPositionChanged(loc, bookCollectionId);
			}
		}
	}

	public void addVersePosition(String id, String yTop, String yBottom) {
		// Continuation parts, whose ids contain '+', are skipped. Verse references are collapsed
		// to their verse id, keeping the first and topmost part seen. Other ids are kept as they
		// are.
		if (!id.contains("+")) {
			int yPos = StringUtils.parseNumber(yTop);
			if (StringUtils.isWordRef(id)) {
				String verseId = StringUtils.toVerseId(id);
				if (!versePositions.containsWord(verseId))
					versePositions.addWord(verseId, yPos);
			} else
				versePositions.addWord(id, yPos);
		}
	}
	
	private void handleLink(String linkUrl) {
		Project2 collection = getCurrentCollection();
		String tag = linkUrl;
		// Only the part after the last slash is matched against the prefixes below, while the
		// external schemes are checked against the full URL.
		int lastSlash = tag.lastIndexOf("/");
		if (lastSlash >= 0)
			tag = tag.substring(lastSlash + 1);

		if (tag.startsWith("SELECT-"))
			selectVerse(tag.substring(7));
		else if (tag.startsWith("DESELECT-"))
			deselectVerse(tag.substring(9));
		else if (tag.startsWith("A-")) {
			String audioId = tag.substring(2);
			audioListener.onAudioSelected(audioId);
		}
		else if (tag.startsWith("B-")) {
			// B- carries an index into the page notes cache; the bookmark's anchor becomes the
			// only selected element and is marked in the page.
			int index = Integer.parseInt(tag.substring(2));
			Annotation bookmark = getPageNotes().getCache().get(index);
			clearSelectionState();
			selectedElements.addTerm(bookmark.getAnchorKey());
			updateBookmarkState();
			selectElement(bookmark.getAnchorKey());
		}
		else if (tag.startsWith("F-")) {
			int index = Integer.parseInt(tag.substring(2));
			popupLinkListener.onFootnoteSelected(collection, index, getPageNotes());
		}
		else if (tag.startsWith("E-")) {
			int index = Integer.parseInt(tag.substring(2));
			popupLinkListener.onEndnoteSelected(collection, index, getPageNotes());
		}
		else if (tag.startsWith("G-")) {
			// The first number in the tag picks the collection and the last number the chapter. An
			// index beyond the project's collections is ignored.
			int collectionIndex = StringUtils.parseNumber(tag);
			int chapterIndex = StringUtils.parseLastNumber(tag);
			if (collectionIndex < getProject().getProjects().size()) {
				Project2 bookCollection = getProject().getProjects().get(collectionIndex);
				popupLinkListener.onGlossaryChapterSelected(bookCollection, chapterIndex);
			}
		}
		else if (tag.startsWith("I-")) {
			int index = Integer.parseInt(tag.substring(2));
			popupLinkListener.onFootnoteLinkOpened(index, getPageNotes());
		}
		else if (tag.startsWith("N-")) {
			int index = Integer.parseInt(tag.substring(2));
			Annotation note = getPageNotes().getCache().get(index);
			popupLinkListener.onNoteSelected(note);
		}
		else if (tag.startsWith("X-")) {
			int index = Integer.parseInt(tag.substring(2));
			popupLinkListener.onCrossReferenceSelected(collection, index, getPageNotes());
		}
		else if (tag.startsWith("R-")) {
			int index = Integer.parseInt(tag.substring(2));
			VerseRef verseRef = getPageNotes().getPassage(index);
			popupLinkListener.onReferenceSelected(collection, verseRef, 0);
		}
		else if (tag.startsWith("V-"))	{
			String verse = tag.substring(2);
			verseSelectedListener.onVerseSelected(verse);
		}
		else if (linkUrl.startsWith("http://") || linkUrl.startsWith("https://") || linkUrl.startsWith("mailto:")) {
			Intent viewIntent = 
					new Intent("android.intent.action.VIEW", 
			    			Uri.parse(linkUrl)); 
					getActivity().startActivity(viewIntent); 
		}
		else if (linkUrl.startsWith("tel:")) {
			Intent dialIntent = 
					new Intent("android.intent.action.DIAL", 
			    			Uri.parse(linkUrl)); 
					getActivity().startActivity(dialIntent); 
		}
		// Set for every link, even unmatched ones, so the tap that produced it does not reach the
		// tap listener.
		skipTapAction = true;
	}
	
    @Override
    public void onTransitionStart(Transition transition)  {
    }

    @Override
    public void onTransitionEnd(Transition transition)  {
    	// Resumes the animation after each pan, so it keeps running until stopTopImageTransition
    	// pauses it.
    	if (fullWidthImageView != null)
    		fullWidthImageView.resume();
    }
    
	/**
	 * Returns the id of the entry above the scroll line minus 10 page units, or null while
	 * positions are missing or locked. onlyVerse is passed through to the lookup.
	 */
	private String getCurrentVerseId(boolean onlyVerse) {
		String id = null;
		if (scale > 0 && versePositions != null && !scrollLocked) {
			int pixels = (int) (lastScrollY / scale);
			id = versePositions.findWordAbove(pixels - 10, onlyVerse);
		}
		return id;
	}
	
	/**
	 * Defaults to 5000 ms. A single-file book uses this verse's phrase duration after loading
	 * timings, and falls back to 5000 when that is zero or less. Otherwise the chapter's audio is
	 * used: its timing duration when it has no phrases, or the phrases' total when that is
	 * positive.
	 */
	private int getChapterDuration(Verse verse) {
		int durationInMs = 5000;
		
		if (Document.isSingleFileDocument(getCurrentBook())) {
			AudioChapter ac = getCurrentBook().getEntryForPage(verse);
			if (ac != null) {
				getAudioDownloader().loadTimings(getCurrentBook(), verse);
				PhraseList pl = ac.getPhrases();
				if (pl != null) {
					durationInMs = pl.getDurationForVerse(verse.getVerse());
					if (durationInMs <= 0)
						durationInMs = 5000;
				}
			}
		} else {
			AudioChapter ac = verse.getAudio();
			if (ac != null) {
				if (!ac.hasPhrases())
					durationInMs = ac.getTiming().getDuration();
				else {
					int duration = ac.getPhrases().getTotalDuration();
					if (duration > 0)
						durationInMs = duration;
				}	
			}
		}
		return durationInMs;
	}
	
	/**
	 * Produces pans for the page picture from the decoration's top inset to its bottom inset. The
	 * fixed duration and easing come from the constructor.
	 */
	public class PageTransitionGenerator implements TransitionGenerator {
	    private Transition transition;
	    private long duration;
	    private Interpolator interpolator;
	    private Decoration bookStyle = null;
	
	    public PageTransitionGenerator(Decoration bookStyle, int duration) {
	    	setDuration(duration);
	        setInterpolator(new AccelerateDecelerateInterpolator());
	    	setBookStyle(bookStyle);
	    }
	    
	    /**
	     * Finds the largest rectangle at the origin with the view's proportions. A drawable with a
	     * larger area than the view keeps its full height; otherwise it keeps its full width.
	     * Example: a 2000×1000 drawable in a 1000×800 view has the larger area, so the ratio is
	     * 1.25 and the rectangle is 1250×1000.
	     */
	    private RectF computeStartRect(RectF drawableRect, RectF viewRect) {
	    	RectF transitionRect = null;
	
	    	float drawableArea = MathUtils.getRectArea(drawableRect);
	        float screenArea = MathUtils.getRectArea(viewRect);
	        if (drawableArea > screenArea) {
	            float tBottom = (drawableRect.height() / viewRect.height());
	            float tRight = viewRect.width() * tBottom;
	            float tTop = drawableRect.height();
	            transitionRect = new RectF(0, 0, tRight, tTop);
	        } else {
	        	float tRight = drawableRect.width();
	        	float tBottom = (drawableRect.width() / viewRect.width());
	            float tTop = viewRect.height() * tBottom;
				transitionRect = new RectF(0, 0, tRight, tTop);
	        }
	        return transitionRect;
	    }
	    
	    private RectF computeTransitionRect(RectF drawableRect, RectF viewRect, RectF startRect, Inset inset) {
	        int dInsetX, dInsetY, dInsetW, dInsetH;
	    	// Inset values strictly between 0 and 2 are fractions of the decoration size; other
	    	// values are taken as decoration units. Either way they are then scaled by drawable
	    	// size over decoration size.
	    	dInsetX = (int) inset.x;
	        if (inset.x > 0 && inset.x < 2)
	        	dInsetX = (int) (inset.x * bookStyle.getWidth());
	        dInsetW = (int) inset.width;
	        if (inset.width > 0 && inset.width < 2)
	        	dInsetW = (int) (inset.width * bookStyle.getWidth());
	        dInsetY = (int) inset.y;
	        if (inset.y > 0 && inset.y < 2)
	        	dInsetY = (int) (inset.y * bookStyle.getHeight());
	        
	    	float dRatioWidth = drawableRect.width() / bookStyle.getWidth();
	    	float dRatioHeight = drawableRect.height() / bookStyle.getHeight();
	    	dInsetX = (int)(dInsetX * dRatioWidth);
	    	dInsetY = (int)(dInsetY * dRatioHeight);
	    	dInsetW = (int)(dInsetW * dRatioWidth);
	
	        // The start rectangle is scaled so its width equals the inset width, keeping the
	        // view's proportions. Example: decoration width 1000, drawable width 2000, inset width
	        // 0.5 gives 500, then 1000 px; against a 1250×1000 start this gives a ratio of 0.8 and
	        // a 1000×800 rectangle.
	        float wRatio = dInsetW / startRect.width();
	        float wScaledWidth = startRect.width() * wRatio;
	        float wScaledHeight = startRect.height() * wRatio;
	
	        int maxLeftOffset = (int) (drawableRect.width() - wScaledWidth);
	        int leftOffset = 0;
	        // The offsets are clamped so the rectangle stays inside the drawable. When it is as
	        // large as or larger than the drawable, the offset is 0.
	        if (maxLeftOffset > 0)
	        	leftOffset = Math.min(dInsetX, maxLeftOffset);
	        int maxTopOffset = (int) (drawableRect.height() - wScaledHeight);
	        int topOffset = 0;
	        if (maxTopOffset > 0)
	        	topOffset = Math.min(dInsetY, maxTopOffset);
	        
	        return new RectF(	leftOffset, 
					            topOffset, 
					            leftOffset + wScaledWidth, 
					            topOffset + wScaledHeight);
        }

	    public void setDuration(long duration) {
	        this.duration = duration;
	    }
	    public void setInterpolator(Interpolator interpolator) {
	        this.interpolator = interpolator;
	    }
	    public void setBookStyle(Decoration bookStyle) {
	        this.bookStyle = bookStyle;
	    }

		@Override
		public RectF getStartRect(RectF drawableRect, RectF viewRect) {
			RectF startRect;
			startRect = computeStartRect(drawableRect, viewRect);
			return computeTransitionRect(drawableRect, viewRect, startRect, bookStyle.getTopInset());
		}

		@Override
		public Transition generateNextTransition(RectF drawableRect, RectF viewRect) {
			RectF startRect, topInsetRect, bottomInsetRect;
	    	topInsetRect = null;
	    	bottomInsetRect = null;
			// Without a decoration both rectangles are null.
			if (bookStyle != null) {
				startRect = computeStartRect(drawableRect, viewRect);
				topInsetRect = computeTransitionRect(drawableRect, viewRect, startRect, bookStyle.getTopInset());
			    bottomInsetRect = computeTransitionRect(drawableRect, viewRect, startRect, bookStyle.getBottomInset());
			}
			transition = new Transition(topInsetRect, bottomInsetRect, duration, interpolator);
			return transition;
		}
	}

	/**
	 * Once the page is ready, it refreshes any missing or stale positions and measures the element
	 * and its continuation parts. It passes their document-relative span to scrollToYPos and
	 * clears any pending target. Until the page is ready, the id is remembered and retried every
	 * 100 ms. Without a web view nothing happens.
	 */
	private void scrollToVerse(String id) {
		if (hasWebView()) {
			if (getWebView().isReady()) {
				scale = getWebView().getScale();
				if (sectionPositionsStale || sectionPositions == null)
					loadSectionPositions();
				if (versePositions == null || versePositionsStale)
					loadVersePositions();
				evaluateScript("(function scrollToElement(id) { var found = false; var i = 0; var el = document.getElementById(id); var yTop = 0; var yBottom = 0; if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    if (yTop == 0) { yTop = rect.top; }    yBottom = rect.bottom;    found = true;  }  i++;  el = document.getElementById(id + '+' + i); }if (found) {  yTop = yTop + window.pageYOffset;  yBottom = yBottom + window.pageYOffset;  JsInterface.scrollToYPos(yTop, yBottom); } })('" + id + "')");
				pendingScrollTarget = null;
			} else {
				pendingScrollTarget = id;
				handler.postDelayed(delayedScrollRunnable, 100);
			}
		}
	}

	private void evaluateScript(String script) {
		if (hasWebView())
			getWebView().runScript(script);
	}

	private void selectVerse(String id) {
		// Selection changes are ignored during playback. The first selected element starts the
		// selection, and each one is marked with the selected class in the page.
		if (!isPlaying()) {
			if (selectedElements.isEmpty())
				selectedTextListener.onSelectionStarted();
			selectedElements.addTerm(id);
			selectedTextListener.onElementSelected(paneIndex);
			updateBookmarkState();
			getWebView().runScript("modifyClassOfElements('" + id + "', 'selected', true);");
		}
	}
	
	private void selectElement(String id) {
		if (StringUtils.isNotEmpty(id))
			evaluateScript("selectElements('" + id + "');");
	}

	private void deselectVerse(String id)
	{
		if (!isPlaying()) {
			selectedElements.removeTerm(id);
			selectedTextListener.onElementDeselected(paneIndex);
			// Removing the last element ends the selection.
			if (selectedElements.isEmpty())
				onSelectionCleared();
			getWebView().runScript("modifyClassOfElements('" + id + "', 'selected', false);");
		}
	}

	private void updateBookmarkState() {
		boolean hasBookmark;
		// The bookmark state always refers to the first selected element.
		if (!selectedElements.isEmpty()) {
			Term anchorTerm = selectedElements.get(0);
			AnnotationList bookmarks = currentChapter.getAnnotations().getBookmarks(anchorTerm.getWord());
			hasBookmark = (bookmarks != null && !bookmarks.isEmpty());
		} else
			hasBookmark = false;
		selectedTextListener.onBookmarkStateChanged(hasBookmark);
	}

	private void onSelectionCleared() {
		selectedTextListener.onSelectionEnded();
	}

	/**
	 * Measured web view height minus the extra bottom padding.
	 */
	private int getAvailableHeight() {
		return getWebView().getMeasuredHeight() - getExtraBottomPadding();
	}

	/**
	 * Removes the selected elements' highlights from the chapter and from the page.
	 */
	private void unhighlightSelection() {
		currentChapter.removeHighlights(selectedElements);
		for (Term selectedElement : selectedElements)
			evaluateScript("removeHighlightingFromElements('" + selectedElement.getWord() + "');");
	}

	private void deselectAll() {
		if (selectedElements != null) {
			for (Term selectedElement : selectedElements)
				evaluateScript("deselectElements('" + selectedElement.getWord() + "');");
		}
	}

	private String buildShareText() {
		String text = shareTextBuilder.build(getCurrentCollection(), getCurrentBook(), currentChapter, selectedElements);
		String message = getCurrentCollection().getProperties().get("copy-share-message");
		// A collection message, when set, is appended on its own line.
		return (StringUtils.isNotEmpty(message) ? text + "\n" + message : text);
	}

	private void saveHistory() {
		new ReadingHistoryStore(getScriptureApp(), getProject()).save(getCurrentCollection(), getCurrentBook(), getCurrentChapter());
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The base class saves first, then the visible verse and the hidden-text flag are added
		// under the keys onCreateView reads.
		saveCurrentPosition(outState);
		outState.putBoolean("state-text-hidden", isTextHidden());
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible, it picks up any zoom change made while another page was
        // showing.
        if (isVisibleToUser)
        	syncFontSize();
    }

	public void resetScrollTime() {
		lastScrollTime = 0;
	}

	public void openEditor() {
		// Switches to the editor child of the switcher and reloads the editor from the book each
		// time.
		viewSwitcher.showNext();
		initEditor();
	}

	/**
	 * Receives a page-unit span from the page script and scales it to pixels. If the span from the
	 * preceding section heading to the verse end fits on screen, it scrolls to the heading;
	 * otherwise it scrolls to the verse top.
	 */
	public void scrollToVerseRange(String yTop, String yBottom) {
		int startPixels, endPixels, yPos, visibleHeight;
		int top = Integer.parseInt(yTop);
		int bottom = Integer.parseInt(yBottom);
		startPixels = (int)(top * scale);
		endPixels = (int)(bottom * scale);
		int verseHeight = endPixels - startPixels;

		visibleHeight = getAvailableHeight();
		int scrollY = getWebView().getScrollYPosition();
		int paneHeight = scrollY + visibleHeight;
		
		int sectionStart = (int)(sectionPositions.getRankAtMost(top) * scale);
		boolean startVisible = (endPixels - sectionStart) < visibleHeight;
		
		yPos = (startVisible ? sectionStart : startPixels);
		// It scrolls only when the verse end is in the bottom 10% of the view or below it, or when
		// the target is above the current scroll. Example: view 1000, scroll 0, heading at 1200
		// and verse 1500–1600 give 400 < 1000, so the target is 1200. The end at 1600 is past 900,
		// so it scrolls, smoothly, since 1200 < 2000.
		if (endPixels > paneHeight - visibleHeight * 0.10 || yPos < scrollY) {
			// A verse shorter than half the view, scrolled to without its heading, gets 10% of the
			// view above it, but never a position above 0.
			if (verseHeight * 2 < visibleHeight && !startVisible)
				yPos = Math.max(yPos - (int)(visibleHeight * 0.10), 0);

			int scrollDistance = Math.abs(scrollY - yPos);
			// Mode 2 always scrolls smoothly; otherwise only jumps shorter than two screens do.
			boolean smooth = scrollMode == 2 || scrollDistance < (visibleHeight * 2);
			getWebView().scrollTo(yPos, smooth);
		}
	}

	public void addSectionPosition(String id, String yTop, String yBottom) {
		// Only the top is kept; the bottom edge is ignored.
		int yPos = StringUtils.parseNumber(yTop);
		sectionPositions.addWord(id, yPos);
	}

	public void insertText(String text, boolean newLineBefore) {
		String replaceText;
		
		// A requested newline is added only when the caret is after text that does not already end
		// a line.
		if (newLineBefore && (editor.getSelectionStart() > 0) && (editor.getText().charAt(editor.getSelectionStart()-1) != '\n'))
			replaceText = "\n" + text;
		else
			replaceText = text;
		// The selection ends are clamped to 0 and ordered, so the text replaces the selection
		// whichever way it was made.
		int start = Math.max(editor.getSelectionStart(), 0);
		int end = Math.max(editor.getSelectionEnd(), 0);
		editor.getText().replace(Math.min(start, end), Math.max(start, end), replaceText, 0, replaceText.length());
		// For text starting with \f, the caret moves five characters past the start of the
		// insertion.
		if (text.startsWith("\\f"))
			editor.setSelection(start + 5);
		editor.refresh();
	}

	/**
	 * Reverses getVisibleVerseRange. With both the note and the word, it goes back the score's
	 * share of the gap from the word's top. Continuing that example, 500 − 100 × 50 / 100 = 450,
	 * times scale 2, gives 900. With only one of them, it goes to 10% of the view above that
	 * verse. A negative result, or locked or missing positions, means no scroll.
	 */
	public void scrollToLocation(Match location) {
		if (location != null) {
			if (location.isAtTop())
				getWebView().scrollTo(0, true);
			else {
				int yPos = -1;
				if (versePositions == null || versePositionsStale)
					loadVersePositions();
				if (versePositions != null && !scrollLocked) {
					int visibleHeight = getAvailableHeight();
					String highlightWord = location.getNote();
					String lastWord = location.getWord();
					boolean hasHighlightWord = StringUtils.isWordRef(location.getNote());
					boolean hasLastWord = StringUtils.isWordRef(location.getWord());
					if (hasHighlightWord && hasLastWord) {
						int startVerse = versePositions.getRankOf(highlightWord);
						int endVerse = versePositions.getRankOf(lastWord);
						if (startVerse >= 0 && endVerse >= 0) {
							int verseHeight = endVerse - startVerse;
							int pixels = (int)(Math.max(0, endVerse - ((verseHeight * location.getScore()) / 100)) * scale);
							yPos = pixels;
						}
					} else if (!hasHighlightWord && hasLastWord) {
						int endVerse = versePositions.getRankOf(lastWord);
						if (endVerse >= 0) {
							int pixels = (int)(endVerse * scale);
							yPos = pixels - (int)(visibleHeight * 0.10);
						}
					} else if (hasHighlightWord) {
						int startVerse = versePositions.getRankOf(highlightWord);
						if (startVerse >= 0) {
							int pixels = (int)(startVerse * scale);
							yPos = pixels - (int)(visibleHeight * 0.10);
						}
					}
					
					if (yPos >= 0)
						getWebView().scrollTo(yPos, true);
				}
			}
		}
	}

	public void setTextHidden(boolean hide) {
    	// Only sets the flag; unlike showText and hideText it does not reload the page.
    	textHidden = hide;
	}

	public boolean isPopupShowing() {
		return (popupWindow != null && popupWindow.isShowing());
	}
	
	public void dismissPopupWindow() {
		if (isPopupShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	public void showText() {
		textHidden = false;
		refreshContent();
	}

	public void hideText() {
		textHidden = true;
		refreshContent();
	}

	public boolean isTextHidden() {
		return textHidden;
	}
	
	/**
	 * Recomputes the top picture's size and margins from the current display size.
	 */
	public void refreshImages() {
		if (hasTopImage()) {
			Drawable drawable = getTopImageView().getDrawable();
			layoutImage(getTopImageView(), drawable);
			getTopImageView().requestLayout();
		}
	}

	public void invalidateTopImage() {
		if (fullWidthImageView != null)
			fullWidthImageView.postInvalidateDelayed(50);
	}

	public void startTopImageTransition() {
		if (fullWidthImageView != null)
			fullWidthImageView.resume();
	}

	public void stopTopImageTransition() {
		if (fullWidthImageView != null)
			fullWidthImageView.pause();
	}

	public void resetTopImageTransition() {
		if (fullWidthImageView != null)
			fullWidthImageView.restart();
	}

	/**
	 * Applies the theme's background to the root, web view, button and editor, and the body colour
	 * to the editor text. A page with annotations has its pending text cleared and is rebuilt.
	 * Otherwise the colour and background colour of each visible marker are added as rules to the
	 * page's first stylesheet, and the border images are recoloured through their theme-keyed
	 * cache.
	 */
	public void applyTheme() {
		int backgroundColor = getBackgroundColor();
		rootView.setBackgroundColor(backgroundColor);
		if (hasWebView())
			getWebView().setBackgroundColor(backgroundColor);
		updateConfigButtonStyle();
	    if (editor != null) {
	    	editor.setBackgroundColor(backgroundColor);
	    	String textColor = getProjectConfig().formatMarkerDefault("body", "color");
	    	editor.setTextColor(ColorUtils.parseColor(textColor, Color.BLACK));
	    }
	    Verse verse = getCurrentChapter();
		if (verse != null && verse.hasAnnotations()) {
			verse.clearPendingText();
			refreshContent();
		} else {
		    StringBuilder sb = new StringBuilder();
		    
		    for (Marker style : getProjectConfig().getMarkers()) {
		    	String selector = style.getSelector();
		    	if (!style.isHidden()) {
			    	if (style.hasProperty("color")) {
			    		String color = getProjectConfig().formatMarkerDefault(selector, "color");
			    		sb.append("ss.addRule('").append(selector).append("', 'color:").append(color).append("'); ");
			    	}
			    	if (style.hasProperty("background-color")) {
			    		String color = getProjectConfig().formatMarkerDefault(selector, "background-color");
			    		sb.append("ss.addRule('").append(selector).append("', 'background-color:").append(color).append("'); ");
			    	}
		    	}
		    }
		    evaluateScript("(function changeColors() { ss = document.styleSheets[0]; " + sb.toString() + " })()");
			layoutBorderImages();
	    }
	}

	public void clearScrollLock() {
		scrollLocked = false;
	}
	
	public String getBookId() {
		return bookId;
	}

	public EditorHelper getEditorHelper() {
		return editorHelper;
	}

	public TermList getSelectedElements() {
		return selectedElements;
	}

	public void logDebug(String message) {
		Log.d("ChapterFragment", message);
	}
	
	public void clearHighlightSelection() {
    	// Unmarks the selection and removes its highlights before clearing it, then saves and ends
    	// the selection.
    	deselectAll();
    	unhighlightSelection();
    	selectedElements.clear();
    	saveHistory();
    	onSelectionCleared();
	}

	/**
	 * Existing highlights are removed first, so the selection ends up with only the new colour.
	 * The highlight text is assigned before the highlights are added, and the page gets the colour
	 * as an int.
	 */
	public void highlightSelection(int color) {
    	deselectAll();
    	unhighlightSelection();
    	AnnotationHtmlWriter htmlWriter = new AnnotationHtmlWriter(getProject());
    	htmlWriter.assignHighlightText(currentChapter, selectedElements);
    	currentChapter.addHighlights(selectedElements, color, new Date());
		for (Term selectedElement : selectedElements)
		    evaluateScript("highlightElements('" + selectedElement.getWord() + "', " + Integer.toString(color) + ");");
    	selectedElements.clear();
    	saveHistory();
    	onSelectionCleared();
	}
	
	/**
	 * Works on the first selected element only. With no bookmark list for it, a bookmark is added
	 * and placed in the page with its new cache index. Otherwise the first bookmark is removed
	 * from the page, if it is cached, and every bookmark with that key is removed from the
	 * chapter. The new state is reported before the selection is cleared, and the selection ends
	 * 200 ms later.
	 */
	public void toggleBookmark() {
		if (!selectedElements.isEmpty()) {
			Term anchorTerm = selectedElements.get(0);
			String anchorId = anchorTerm.getWord();
			AnnotationList bookmarks = currentChapter.getAnnotations().getBookmarks(anchorId);
			if (bookmarks == null) {
		    	AnnotationHtmlWriter htmlWriter = new AnnotationHtmlWriter(getProject());
		    	htmlWriter.assignHighlightText(currentChapter, selectedElements);
				Annotation bookmark = currentChapter.addBookmark(anchorTerm, null, new Date());
				evaluateScript("addBookmark('" + anchorId + "', " + Integer.toString(getPageNotes().addCacheItem(bookmark)) + ")");
			} else {
				Annotation bookmark = bookmarks.get(0);
				int index = getPageNotes().getCache().indexOf(bookmark);
				if (index >= 0)
					evaluateScript("removeBookmark(" + Integer.toString(index) + ")");
				currentChapter.getAnnotations().removeByKey(AnnotationType.BOOKMARK, anchorId);
			}
			currentChapter.clearPendingText();
	    	saveHistory();
	    	updateBookmarkState();
			clearSelectionState();
	    	handler.postDelayed(delayedBookmarkRunnable, 200);
		}
	}

	public void clearSelectionState() {
		// Unmarks the elements in the page before emptying the list.
		deselectAll();
		selectedElements.clear();
	}

	public void copyText() {
		String toClipboard = buildShareText();
		copyToClipboard(getActivity(), toClipboard);
		clearSelectionState();
		onSelectionCleared();
		showMessage(getLocalizedString("Text_Copied"), -1);
	}

	public void shareText() {
		String shareText = buildShareText();
		ShareDialog shareDialog = new ShareDialog(getActivity(), getShareTarget());
		shareDialog.show("Share via", shareText);
		clearSelectionState();
		onSelectionCleared();
	}

	public void showSelectedTextMenu() {
		// The listener receives the selection list itself, and it is emptied right after.
		selectedTextListener.onSelectionChanged(getCurrentCollection(), getCurrentBook(), currentChapter, selectedElements);
		clearSelectionState();
	}

	public void closeEditor() {
    	// The editor text is saved into the book before switching back, and the reading layout is
    	// then rebuilt from it.
    	saveEditorText();
		viewSwitcher.showPrevious();
		refreshLayout();
	}

	// The page was built for another chapter than the one at its position (e.g. before its book was loaded)
	public boolean needsRefresh() {
		return currentChapter != getCurrentChapter();
	}

	// Scrolls to the element, highlighting it if asked
	public void goToElement(String id, boolean highlight) {
		if (highlight)
			highlightVerse(id, getHighlightColor(), 1);
		else
			scrollToVerse(id);
	}

	// Marks the selected elements again (after the page was redrawn)
	public void refreshSelection() {
		for (Term selectedElement : selectedElements)
			selectElement(selectedElement.getWord());
	}

	// Asks for the text of a note and adds it at the first selected verse
	public void addNote() {
		if (!selectedElements.isEmpty() && currentChapter != null) {
			// The anchor is captured before the selection is cleared, which happens as soon as the
			// dialog is shown. Cancelling adds nothing.
			final Term anchorTerm = selectedElements.get(0);
			final EditText input = new EditText(getActivity());
			new AlertDialog.Builder(getActivity()).setView(input)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The note's reference is built from the book id, the chapter's verse
							// number and the anchor id.
							VerseRef ref = new VerseRef(getCurrentBook().getBookId(), currentChapter.getVerse(), anchorTerm.getWord());
							currentChapter.addNote(ref, anchorTerm, input.getText().toString(), new Date());
							saveHistory();
							refreshContent();
						}
					})
					.setNegativeButton(android.R.string.cancel, null).show();
			clearSelectionState();
			onSelectionCleared();
		}
	}

	public void scrollToVerseIndex(int index) {
		// Page ids for verses are "v" plus the number. A call is skipped while another scroll is
		// waiting, so the queued target is not replaced.
		if (!hasPendingScroll())
			scrollToVerse("v" + Integer.toString(index));
	}

	/**
	 * Shows a short toast in the given context.
	 */
	public void showToast(Context context, String message) {
		Toast.makeText(context, message,
                Toast.LENGTH_SHORT).show();
	}
	
}
