/*
 * Shows a footnote's HTML in a popup dialog sized to 95% of screen width and 40% of screen height,
 * placed near the bottom and raised further while audio is not OFF. Content and background colour
 * come from the arguments written by newInstance. The notes document is set separately through
 * setNotes and resolves note and passage indexes. Links in the popup are routed by prefix to the
 * host activity's FootnoteListener. The window starts non-focusable so it inherits the activity's
 * system UI visibility, and becomes focusable once shown.
 */
package org.renvaren.app.android.scripture.chapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.renvaren.app.android.common.components.ContentsView;
import org.renvaren.app.android.common.components.LinkListener;
import org.renvaren.app.android.common.utils.DisplayUtils;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.annotation.Annotation;
import org.renvaren.app.lib.document.Document2;
import org.renvaren.app.lib.document.Project2;
import org.renvaren.app.lib.document.VerseRef;

/**
 * Fragment handling display of footnote
 *
 */
public class FootnoteDialogFragment extends BaseDialogFragment {
	private FootnoteListener listener;
	private String content;
    private int backgroundColor;
	/**
	 * Supplied through setNotes before links are tapped; the note, verse-ref and other link
	 * handlers read it.
	 */
	private Document2 notes;
	private ContentsView footnoteView;

    public static FootnoteDialogFragment newInstance(String content, int backgroundColor) {
		FootnoteDialogFragment footnoteDialogFragment = new FootnoteDialogFragment();
		Bundle args = new Bundle();
        args.putString("content", content);
        args.putInt("backgroundColor", backgroundColor);
		footnoteDialogFragment.setArguments(args);
		return footnoteDialogFragment;
	}
	
	public void setNotes(Document2 notes) {
		this.notes = notes;
	}

	private Document2 getNotes() {
		return notes;
	}

	/**
	 * The collection holding the project's current book, passed to most listener callbacks.
	 */
	private Project2 getCurrentCollection() {
		return getProject().getCollection(getProject().getCurrentBook());
	}

    /**
     * Strips everything up to the last slash and dispatches on a two-character prefix followed by
     * a number; for example ".../F-12" calls onFootnoteSelected with index 12. Integer.parseInt
     * throws NumberFormatException on a non-numeric suffix, and links with no known prefix are
     * ignored.
     */
    protected class LinkClickHandler extends LinkListener {
        @Override
        public void onLinkClicked(final String url) {
            Project2 collection = getCurrentCollection();
            String link = url;
            int p = link.lastIndexOf("/");
            if (p >= 0)
                link = link.substring(p + 1);

            if (link.startsWith("A-")) {		// Note ref
                // The note link is the only one that closes this popup before handing its target
                // to the listener.
                dismiss();
                String noteIndexStr = link.substring(2);
                int noteIndex = Integer.parseInt(noteIndexStr);
                Annotation note = notes.getCache().get(noteIndex);
                listener.onNoteOpened(note);
            }
            else if (link.startsWith("F-")) {		// Footnote ref
                String footnoteIndexStr = link.substring(2);
                int footnoteIndex = Integer.parseInt(footnoteIndexStr);
                listener.onFootnoteSelected(collection, footnoteIndex, notes);
            }
            else if (link.startsWith("E-")) {		// Endnote ref
                String endnoteIndexStr = link.substring(2);
                int endnoteIndex = Integer.parseInt(endnoteIndexStr);
                listener.onEndnoteSelected(collection, endnoteIndex, notes);
            }
            else if (link.startsWith("G-")) {		// Glossary ref
                // Reads two numbers from the link text; the listener is called only when the
                // collection index is below the number of projects.
                int collectionIndex = StringUtils.parseNumber(link);
                int chapterNumber = StringUtils.parseLastNumber(link);
                if (collectionIndex < getProject().getProjects().size()) {
                    Project2 targetCollection = getProject().getProjects().get(collectionIndex);
                    listener.onGlossaryChapterSelected(targetCollection, chapterNumber);
                }
            }
            else if (link.startsWith("I-")) {		// Link-index
                String indexStr = link.substring(2);
                int index = Integer.parseInt(indexStr);
                listener.onFootnoteLinkOpened(index, notes);
            }
            else if (link.startsWith("R-")) {		// Verse-ref
                String indexStr = link.substring(2);
                int index = Integer.parseInt(indexStr);
                VerseRef vr = getNotes().getPassages().get(index);
                // The passage comes from the notes document at the given index, and the listener
                // receives a flags value of 1.
                listener.onReferenceSelected(collection, vr, 1);
            }
            else if (link.startsWith("X-")) {		// Cross-reference ref
                String crossRefIndexStr = link.substring(2);
                int crossRefIndex = Integer.parseInt(crossRefIndexStr);
                listener.onCrossReferenceSelected(collection, crossRefIndex, notes);
            }
        }
    }

    private void loadContent() {
		footnoteView.setContent(content);
	}

    /**
     * On a 1000×2000 screen the window is 950×800 and y = 2000 − 800 − 10 = 1190, or 1140 when the
     * play state is anything but OFF. shouldDimBackground decides whether the content behind stays
     * dimmed.
     */
    private void applyWindowLayout() {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        int width = (int)(DisplayUtils.getScreenWidth(getActivity()) * 0.95);
        int height = (int)(DisplayUtils.getScreenHeight(getActivity()) * 0.4);
        params.width = width;
        params.height = height;
        int maxY = DisplayUtils.getScreenHeight(getActivity()) - height - 10;
        PlaybackState playState = getAudioController().getPlayState();
        if (playState != PlaybackState.OFF) {
            maxY -= 50;
        }
        params.y = maxY;
        window.setAttributes(params);

        if (!shouldDimBackground()) {
            // Don't dim the content behind the dialog
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			listener = (FootnoteListener) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnPopupLinkListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read from the arguments bundle, which the framework keeps across recreation; setStyle
		// must run here, before the dialog is created.
		content = getArguments().getString("content");
        backgroundColor = getArguments().getInt("backgroundColor");
		setStyle(STYLE_NO_TITLE, 0);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(org.renvaren.app.android.scripture.ResourceIds.LayoutIds.dialog_footnote, container, false);
		LinearLayout insideView = (LinearLayout) rootView.findViewById(org.renvaren.app.android.scripture.ResourceIds.ViewIds.insideView);
		
        footnoteView = createContentsView();
		insideView.addView(footnoteView);
        LinearLayout.LayoutParams vLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        vLayoutParams.setMargins(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
        footnoteView.setLayoutParams(vLayoutParams);
        footnoteView.setLinkListener(new LinkClickHandler());
		footnoteView.configureForPopup();
		footnoteView.applySettings();

        // The root and the content view take the same colour, so the 6 dp margins around the
        // content match it.
        rootView.setBackgroundColor(backgroundColor);
        footnoteView.setBackgroundColor(backgroundColor);

		// Not focusable until shown, so the activity's system UI visibility carries over
		getDialog().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// From KitKat on, copies the activity's system UI visibility onto the dialog's decor view
		// so bars hidden by the activity stay hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
		}
		getDialog().setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// After the flag is cleared, the decor view's layout is updated through the window
				// manager with the changed attributes.
				getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

				WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
				wm.updateViewLayout(getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes());
			}
		});
		// Tapping outside the popup cancels it.
		getDialog().setCanceledOnTouchOutside(true);
		return rootView;
	}
	
	@Override
	public void onStart() {
	    super.onStart();

	    // Set animations for the dialog
        getDialog().getWindow().setWindowAnimations(org.renvaren.app.android.scripture.ResourceIds.AnimationIds.dialog_animation_fade);

        // Layout and content are applied on every start, after the dialog window exists, so the
        // content reloads each time the dialog becomes visible again.
        applyWindowLayout();
        loadContent();
	}

    // Events

	public interface FootnoteListener {
		void onGlossaryChapterSelected(Project2 collection, int chapterNumber);
		void onFootnoteSelected(Project2 collection, int footnoteIndex, Document2 notes);
		void onEndnoteSelected(Project2 collection, int endnoteIndex, Document2 notes);
        void onReferenceSelected(Project2 collection, VerseRef vr, int flags);
        void onCrossReferenceSelected(Project2 collection, int crossRefIndex, Document2 notes);
		void onFootnoteLinkOpened(int linkIndex, Document2 notes);
		void onNoteOpened(Annotation note);
		void onNoteSelected(Annotation note);
	}
}
