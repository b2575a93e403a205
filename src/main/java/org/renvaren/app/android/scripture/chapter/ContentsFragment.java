/*
 * Shows one contents screen, chosen by id, as HTML built by the components' contents renderer
 * inside a ContentsView. A tapped link ending in "I-n" stores n, and 100 ms later item n of the
 * current screen is looked up. That item either goes to the host listener as a reference or
 * switches to another screen. Each switch pushes the previous id onto the application's contents
 * history, which showPreviousScreen pops.
 */
package org.renvaren.app.android.scripture.chapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.renvaren.app.android.common.components.ContentsView;
import org.renvaren.app.android.common.components.LinkListener;
import org.renvaren.app.android.common.util.ColorUtils;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.contents.ContentsItem;
import org.renvaren.app.lib.contents.ContentsScreen;
import org.renvaren.app.lib.layout.ProjectContext;

/**
 * A fragment displaying the table of contents entries.
 */
public class ContentsFragment extends BaseScriptureFragment {
    private ContentsListener contentsListener = null;
    private LinearLayout contentsLayout;
    private ContentsView contentsView;
    private ContentsScreen contentsScreen;
	private String screenId;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructed it.
	 */
	private Handler handler = new Handler();
	private Runnable updateRunnable;
	/**
	 * Read by updateRunnable only when it runs, so two taps within the delay both open the later
	 * index.
	 */
	private int pendingLinkIndex = 0;

	/**
	 * Pushes the current screen before notifying the listener so a later back step returns here.
	 */
	private void navigateToReference(ContentsItem contentsItem) {
		getScriptureApp().pushContentsScreen(screenId);
		contentsListener.onReferenceSelected(contentsItem);
	}

    private ContentsView getContentsView() {
        return contentsView;
    }

	private void refreshContents() {
		String htmlContents = loadContentsText();
		getContentsView().setContent(htmlContents);
	}

	/**
	 * Also updates contentsScreen, which onLinkClicked indexes into; an unknown screen id yields
	 * an empty string and a null screen.
	 */
	private String loadContentsText() {
		contentsScreen = getProject().getContents().getScreens().findScreen(screenId);
		String text = "";

		if (contentsScreen != null) {
			text = getComponents().getContentsRenderer().buildContents(contentsScreen);
		}

		return text;
	}

	@SuppressLint("SetJavaScriptEnabled")
    private void setupContentsView(LinearLayout parent) {
		contentsView = createContentsView();
		parent.addView(contentsView);

        contentsView.applySettings();
        contentsView.configureForContents();

		LinkListener linkListener = new LinkListener() {
            @Override
            public void onBackRequested() {
				contentsListener.onBackRequested();
            }

            @Override
			public void onLinkClicked(String url) {
				handleLink(url);
			}
		};
		contentsView.setLinkListener(linkListener);

		refreshContents();
	}

	private void onLinkClicked(int position) {
		ContentsItem contentsItem = contentsScreen.getItems().get(position);
		if (contentsItem != null) {
			switch (contentsItem.getLinkType()) {
				case LINK_TO_REFERENCE:
					navigateToReference(contentsItem);
					break;
				case LINK_TO_SCREEN:
					navigateToScreen(contentsItem.getLinkTarget());
					break;
				default:
					break;
			}
		}
	}

	public static ContentsFragment newInstance(String screenId) {
		ContentsFragment contentsFragment = new ContentsFragment();
		Bundle args = new Bundle();
		args.putString("screen-id", screenId);
		contentsFragment.setArguments(args);
		return contentsFragment;
	}

	/**
	 * Keeps only the text after the last slash, so a url ending in "/I-3" gives index 3. Other
	 * links are ignored but still reported as handled.
	 */
	private boolean handleLink(String url) {
		int p = url.lastIndexOf("/");
		if (p >= 0)
			url = url.substring(p + 1);

		if (url.startsWith("I-")) {		// Link-index
			String indexStr = url.substring(2);
			pendingLinkIndex = StringUtils.toInt(indexStr);
			handler.postDelayed(updateRunnable, 100);
		}

		return true;
	}

	/**
	 * The old id is pushed before screenId changes, so history holds the screen being left.
	 */
	private void navigateToScreen(String targetScreenId) {
		getScriptureApp().pushContentsScreen(screenId);
		screenId = targetScreenId;
		refreshContents();
	}

    // Events

	public void onRefreshRequested() {
		refreshContents();
	}

	public void showPreviousScreen() {
		if (getScriptureApp().hasContentsHistory()) {
			screenId = getScriptureApp().popContentsScreen();
			refreshContents();
		}
	}

	public void applyBackgroundColor() {
		ProjectContext c = getProjectConfig();
		String backgroundColor = c.formatMarkerDefault("ui.background", "background-color");
		int argb = ColorUtils.parseColor(backgroundColor, 0xFFFFFFFF);	// Default to White
		contentsLayout.setBackgroundColor(argb);
		refreshContents();
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            contentsListener = (ContentsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContentsMenuListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		if (contentsListener != null)
			contentsListener.onRefreshRequested();

		initialize();

		// Read before setupContentsView, which renders the screen at once; newInstance stores it
		// under this key.
		screenId = getArguments().getString("screen-id");
		contentsLayout = (LinearLayout)inflater.inflate(org.renvaren.app.android.scripture.ResourceIds.LayoutIds.fragment_contents, container, false);
		setupContentsView(contentsLayout);

        // Created after the view is built; handleLink posts it only once links can be tapped.
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                onLinkClicked(pendingLinkIndex);
            }
        };

		return contentsLayout;
    }

    // Listeners

    public interface ContentsListener {
        void onRefreshRequested();
        void onReferenceSelected(ContentsItem item);
        void onBackRequested();
    }
}
