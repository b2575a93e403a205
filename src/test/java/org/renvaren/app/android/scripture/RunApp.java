package org.renvaren.app.android.scripture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Verse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app's launcher activity as Android does and prints what the screen shows (README: start the app).
 * -Dapp.definition=FILE loads another app definition from the assets first (the test projects in src/test/assets).
 * -Dapp.do="step;step..." does what a user does, in order:
 * menu:N (taps the Nth action-bar item), tap:TEXT (taps the view showing TEXT in a popup, dialog or the screen),
 * link:HREF (taps the link HREF in the page in sight), swipe:next|previous, back, restart.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void start() {
        if (System.getProperty("app.definition") != null) {
            ((ScriptureApp) RuntimeEnvironment.getApplication()).loadProject(System.getProperty("app.definition"));
        }
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        for (String step : System.getProperty("app.do", "").split(";")) {
            if (!step.isEmpty()) {
                System.out.println("> " + step);
                controller = perform(controller, step.split(":", 2)[0], step.contains(":") ? step.split(":", 2)[1] : "");
                ShadowLooper.idleMainLooper();
            }
        }
        printScreen(controller.get());
    }

    public static ActivityController<ProjectActivity> perform(ActivityController<ProjectActivity> controller,
            String action, String arg) {
        ProjectActivity activity = controller.get();
        switch (action) {
            case "menu":
                activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().getItem(Integer.parseInt(arg)));
                break;
            case "tap":
                View view = findText(popupOrDialogView(), arg);
                (view != null ? view : findText(activity.getWindow().getDecorView(), arg)).performClick();
                break;
            case "link":
                WebView page = shownWebViews(popupOrDialogView() != null ? popupOrDialogView()
                        : activity.getWindow().getDecorView()).get(0);
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, arg);
                break;
            case "swipe":
                ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
                pager.a(pager.getCurrentItem() + (arg.equals("previous") ? -1 : 1), true);
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "restart":
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(ProjectActivity.class).setup();
                break;
            default:
                throw new IllegalArgumentException(action);
        }
        return controller;
    }

    public static void printScreen(Activity activity) {
        Project project = ((ScriptureApp) RuntimeEnvironment.getApplication()).getProject();
        Document book = project.getCurrentBook();
        if (book != null) {
            Verse chapter = project.getCurrentChapter();
            System.out.println("Collection: " + project.getCollection(book).getNames().getDefault());
            System.out.println("Book: " + book.getLanguage());
            System.out.println("Chapter: " + (chapter == null || chapter.isFlagged() ? "introduction" : chapter.getVerseString()));
        }
        for (String html : shownPages(activity.getWindow().getDecorView())) {
            System.out.println("Page: " + toText(html));
        }
        View popup = popupOrDialogView();
        if (popup != null) {
            for (String html : shownPages(popup)) {
                System.out.println("Popup page: " + toText(html));
            }
            System.out.println("Popup: " + texts(popup));
        }
    }

    public static String toText(String html) {
        return html.replaceAll("(?s)<style.*?</style>|<script.*?</script>", "")
                .replaceAll("<[^>]+>|&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    /** The content of the latest popup window or dialog still showing, or null */
    public static View popupOrDialogView() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            return popup.getContentView();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** The HTML handed to each WebView in sight (the WebView's holder is what gets laid out;
     * the pages of a popup or dialog are all in sight) */
    public static List<String> shownPages(View view) {
        List<String> pages = new ArrayList<>();
        for (WebView webView : shownWebViews(view)) {
            if (shadowOf(webView).getLastLoadDataWithBaseURL() != null) {
                pages.add(shadowOf(webView).getLastLoadDataWithBaseURL().data);
            }
        }
        return pages;
    }

    public static List<WebView> shownWebViews(View view) {
        List<WebView> views = new ArrayList<>();
        if (view instanceof WebView && (view.getRootView() == popupOrDialogView()
                || ((View) view.getParent()).getGlobalVisibleRect(new Rect()))) {
            views.add((WebView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(shownWebViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    public static String texts(View view) {
        String result = (view instanceof TextView && view.isShown() ? ((TextView) view).getText() + " | " : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return result;
    }

    public static View findText(View view, String text) {
        if (view == null || (view instanceof TextView && ((TextView) view).getText().toString().equals(text))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
