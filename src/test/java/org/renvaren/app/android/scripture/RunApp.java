package org.renvaren.app.android.scripture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.renvaren.app.android.common.components.TransitionImageView;
import org.renvaren.app.android.scripture.audio.AudioController;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.renvaren.app.android.scripture.components.UsfmEditor;
import org.renvaren.app.lib.document.Document;
import org.renvaren.app.lib.document.Project;
import org.renvaren.app.lib.document.Verse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app's launcher activity as Android does and prints what the screen shows (README: start the app).
 * -Dapp.definition=FILE loads another app definition from the assets first (the test projects in src/test/assets).
 * -Dapp.do="step;step..." does what a user does, in order:
 * menu:N|TITLE (taps the Nth action-bar item, or the one titled TITLE), tap:TEXT (taps the view showing TEXT in a popup, dialog or the screen),
 * button:NAME (taps the button with the icon NAME, e.g. copy, or the highlight colour NAME),
 * type:TEXT (types TEXT into the dialog's text field),
 * link:HREF (taps the link HREF in the page in sight), seek:N (moves the popup's seek bar to N),
 * pref:KEY=VALUE (a saved setting),
 * swipe:next|previous (next2|previous2 in the second pane), back, restart, wait:MS (time passes while audio plays),
 * allow (the user allows the permission asked for), downloaded (the download manager has every file asked for),
 * offline (the device loses its network),
 * edit:OLD=NEW (changes OLD to NEW in the USFM editor in sight), turn:land|port (the device turns).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * Runs as a test so Robolectric supplies Android. app.definition and app.do come from system
     * properties. An empty app.do just prints the screen as first shown.
     */
    @Test
    public void start() {
        // Robolectric's MediaPlayer plays nothing: every audio file lasts as long as the sample's (9 s)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(9000, 0));
        if (System.getProperty("app.definition") != null) {
            ((ScriptureApp) RuntimeEnvironment.getApplication()).loadProject(System.getProperty("app.definition"));
        }
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        for (String step : System.getProperty("app.do", "").split(";")) {
            // Empty steps, such as one after a trailing ";", are skipped.
            if (!step.isEmpty()) {
                System.out.println("> " + step);
                controller = perform(controller, step.split(":", 2)[0], step.contains(":") ? step.split(":", 2)[1] : "");
                ShadowLooper.idleMainLooper();
            }
        }
        printScreen(controller.get());
    }

    /**
     * Does one step and returns the controller to use next; only restart makes a new one. Posted
     * work is not run here, so callers idle the main looper after each step. An unknown action
     * throws IllegalArgumentException.
     */
    public static ActivityController<ProjectActivity> perform(ActivityController<ProjectActivity> controller,
            String action, String arg) {
        ProjectActivity activity = controller.get();
        switch (action) {
            case "menu":
                Menu menu = shadowOf(activity).getOptionsMenu();
                // An item matches by index or by title. The first match is selected, and no match
                // does nothing.
                for (int i = 0; i < menu.size(); i++) {
                    if (arg.equals(String.valueOf(i)) || arg.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                        activity.onOptionsItemSelected(menu.getItem(i));
                        break;
                    }
                }
                break;
            case "tap":
                // The popup or dialog is searched first, so its label wins over the same text on
                // the screen. If neither has it, the view is null and the loop below throws.
                View view = findText(popupOrDialogView(), arg);
                view = (view != null ? view : findText(activity.getWindow().getDecorView(), arg));
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();     // the tap goes to the label's clickable holder (a tab)
                }
                view.performClick();
                break;
            case "button":
                findButton(activity.getWindow().getDecorView(), arg).performClick();
                break;
            case "type":
                // Throws when no popup or dialog, or no EditText in it, is showing.
                find(popupOrDialogView(), EditText.class).setText(arg);
                break;
            case "link":
                // A popup's page takes the link when one shows. The link goes to the WebViewClient
                // as if the page had navigated.
                WebView page = shownWebViews(popupOrDialogView() != null ? popupOrDialogView()
                        : activity.getWindow().getDecorView()).get(0);
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, arg);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);  // a contents link opens after its touch colour
                break;
            case "swipe":
                // The first ViewPager found depth-first is the first pane.
                ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
                // "next2" and "previous2" end in "2". The pane is taken as the last child of the
                // first pager's parent.
                if (arg.endsWith("2")) {    // the second pane: the last pager beside the first
                    ViewGroup panes = (ViewGroup) pager.getParent();
                    pager = (ViewPager) panes.getChildAt(panes.getChildCount() - 1);
                }
                swipe(pager, arg.startsWith("previous"));
                break;
            case "turn":    // the device turns to land or port: the activity is made again from its saved state
                // "+" adds the qualifier to the current ones instead of replacing them.
                RuntimeEnvironment.setQualifiers("+" + arg);
                controller.recreate();
                break;
            case "edit":
                UsfmEditor editor = shownEditor(activity.getWindow().getDecorView());
                // Split at the first "=", so NEW may hold "=" and OLD may not. Every occurrence of
                // OLD is replaced.
                editor.setText(editor.getText().toString().replace(arg.split("=", 2)[0], arg.split("=", 2)[1]));
                break;
            // VALUE may hold "=". A pref with no "=" throws.
            case "pref":    // a saved setting, as a settings screen keeps it
                ((ScriptureApp) RuntimeEnvironment.getApplication()).getPreferences().edit()
                        .putString(arg.split("=", 2)[0], arg.split("=", 2)[1]).apply();
                break;
            case "seek":
                // The argument must parse as an int.
                find(popupOrDialogView(), SeekBar.class).setProgress(Integer.parseInt(arg));
                break;
            case "allow":
                // Grants exactly what the last request asked for; throws if nothing was asked.
                shadowOf(RuntimeEnvironment.getApplication())
                        .grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
                break;
            case "offline":
                // With no active network the app sees no connection.
                shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
                break;
            case "downloaded":  // each file asked for arrives where it was to go (a copy of the sample's audio)
                ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
                // Request ids are taken to run from 0 up to the count. Every destination gets the
                // sample's Ruth 1 audio whatever was asked for. Existing files are overwritten, so
                // the step can run twice.
                for (long id = 0; id < downloads.getRequestCount(); id++) {
                    try (InputStream in = activity.getAssets().open("audio/RUT_001.ogg")) {
                        Files.copy(in, Paths.get(shadowOf(downloads.getRequest(id)).getDestination().getPath()),
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                }
                break;
            case "wait":    // the clock moves on; the playback ticker is a thread of its own, so it gets real time too
                // Each round moves the looper 100 ms and sleeps 50 ms of real time. wait:800 is 8
                // rounds, or 800 ms of clock and about 400 ms real. wait:150 rounds up to 200 ms.
                for (int ms = 0; ms < Integer.parseInt(arg); ms += 100) {
                    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "restart":
                // The old activity goes through pause, stop and destroy before the new one. The
                // project stays in the application.
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(ProjectActivity.class).setup();
                break;
            default:
                throw new IllegalArgumentException(action);
        }
        return controller;
    }

    /** A finger drags across the pager (to the right for the previous page); a locked pane takes no swipe */
    public static void swipe(View pager, boolean previous) {
        long time = SystemClock.uptimeMillis();
        // Going to next, the finger starts at 80% of the width and moves 6% left per step. After
        // 10 steps it is at 20%. Going to previous, it moves from 20% to 80%.
        float from = pager.getWidth() * (previous ? 0.2f : 0.8f), step = pager.getWidth() * (previous ? 0.06f : -0.06f);
        for (int i = 0; i <= 11; i++) {
            // Twelve events 10 ms apart, 110 ms in all. The up event repeats the last position
            // because of min(i, 10).
            int action = (i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, from + step * Math.min(i, 10),
                    pager.getHeight() / 2f, 0));
        }
    }

    public static void printScreen(Activity activity) {
        Project project = ((ScriptureApp) RuntimeEnvironment.getApplication()).getProject();
        Document book = project.getCurrentBook();
        // Book and chapter lines print only when a book is current. A null chapter or the
        // introduction prints as "introduction".
        if (book != null) {
            Verse chapter = project.getCurrentChapter();
            System.out.println("Collection: " + project.getCollection(book).getNames().getDefault());
            System.out.println("Book: " + book.getName());
            System.out.println("Chapter: " + (chapter == null || chapter.isIntroduction() ? "introduction" : chapter.getVerseString()));
        }
        for (String html : shownPages(activity.getWindow().getDecorView())) {
            System.out.println("Page: " + toText(html));
        }
        for (WebView page : shownWebViews(activity.getWindow().getDecorView())) {
            // The mask drops alpha, so 0xFF202020 prints as #202020. Text size is the config's
            // zoom level, not read from the page.
            System.out.println("Page look: background " + String.format("#%06X", 0xFFFFFF & shadowOf(page).getBackgroundColor())
                    + ", text size " + project.getRootConfig().getZoomLevel() + "px, layout "
                    + (page.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? "right to left" : "left to right"));
        }
        AudioController audio = ((ScriptureApp) RuntimeEnvironment.getApplication()).getAudioController();
        // Nothing is printed while audio is OFF. The position is printed only when a player
        // exists.
        if (audio.getPlayState() != PlaybackState.OFF) {
            System.out.println("Audio: " + audio.getPlayState() + (audio.getMediaPlayer() != null
                    ? " at " + audio.getMediaPlayer().getCurrentPosition() + " ms" : "")
                    + (shownWebViews(activity.getWindow().getDecorView()).isEmpty() ? ""      // a story picture without its text
                    : ", highlighted: " + highlighted(shownWebViews(activity.getWindow().getDecorView()).get(0))));
        }
        UsfmEditor editor = shownEditor(activity.getWindow().getDecorView());
        if (editor != null) {
            System.out.println("Editor: " + editor.getText().toString().replace("\n", " "));
        }
        for (ImageView picture : shownPictures(activity.getWindow().getDecorView())) {
            Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
            // Only the top-left pixel's colour is printed, without alpha.
            System.out.println("Picture: " + bitmap.getWidth() + "x" + bitmap.getHeight() + String.format(" #%06X", 0xFFFFFF & bitmap.getPixel(0, 0))
                    + (picture instanceof TransitionImageView ? ", part in sight " + shownPart(picture).toShortString() : ""));
        }
        // View texts print only when no page is in sight.
        if (shownPages(activity.getWindow().getDecorView()).isEmpty()) {
            System.out.println("Texts: " + texts(activity.getWindow().getDecorView()));    // e.g. a story picture's bars and subtitle
        }
        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        if (clip != null) {
            // Only the first clip item is printed, with newlines shown as " | ".
            System.out.println("Clipboard: " + clip.getItemAt(0).getText().toString().replace("\n", " | "));
        }
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            // A share goes through a chooser, so the intent inside it is printed. Its data URI is
            // used if present, else EXTRA_TEXT.
            Intent shared = (Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started);
            System.out.println("Started: " + shared.getAction() + " " + String.valueOf(shared.getData() != null
                    ? shared.getData() : shared.getStringExtra(Intent.EXTRA_TEXT)).replace("\n", " | "));
        }
        // This is the latest toast in the process, even one from an earlier step.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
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
        // Style and script blocks go with their contents. Highlight classes and annotation images
        // get a bracketed name before tags are stripped, since only one of $1 and $2 is ever set.
        // Tags and &nbsp; become spaces and runs of space collapse, e.g. "<p>1&nbsp;In</p>" gives
        // "1 In".
        return html.replaceAll("(?s)<style.*?</style>|<script.*?</script>", "")
                .replaceAll("<div class=\"verse (hlp\\d+)\"|<img class=\"annotation-(\\w+)\"", "[$1$2]$0")  // highlights, bookmarks, notes
                .replaceAll("<[^>]+>|&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    /** The content of the latest popup window or dialog still showing, or null */
    public static View popupOrDialogView() {
        // A popup window wins over a dialog. Only the latest of each is checked, so an older one
        // still showing is not found.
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
            // WebViews never given data are skipped.
            if (shadowOf(webView).getLastLoadDataWithBaseURL() != null) {
                pages.add(shadowOf(webView).getLastLoadDataWithBaseURL().data);
            }
        }
        return pages;
    }

    public static List<WebView> shownWebViews(View view) {
        List<WebView> views = new ArrayList<>();
        // A WebView in the popup or dialog counts whatever its bounds. Elsewhere its parent must
        // have a visible area on screen. Every other WebView is expected to have a View parent.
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
        // Depth-first, shown TextViews only, each text followed by " | ".
        String result = (view instanceof TextView && view.isShown() ? ((TextView) view).getText() + " | " : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return result;
    }

    public static View findText(View view, String text) {
        // The whole text must match exactly. The first hit depth-first is returned. A null root
        // gives null so the popup search can miss quietly.
        if (view == null || (view instanceof TextView && ((TextView) view).getText().toString().equals(text)
                && view.getGlobalVisibleRect(new Rect()))) {    // a user taps only what is in sight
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

    /** The button in sight whose icon is a drawable named with NAME in it (e.g. copy), or whose tag is NAME
     * (the format bar's highlight colours) */
    public static View findButton(View view, String name) {
        // The tag must equal NAME exactly, but NAME need only appear inside the icon's resource
        // name, so "play_" matches any drawable name containing it. With no match this returns
        // null and performClick throws.
        if (view.isShown() && (String.valueOf(view.getTag()).equals(name) || view instanceof ImageButton
                && view.getResources().getResourceEntryName(shadowOf(((ImageButton) view).getDrawable())
                .getCreatedFromResId()).contains(name))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findButton(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page element the audio highlights last (colorElement in the page's latest script), or "" */
    public static String highlighted(WebView page) {
        // The script must set a background colour and end with a call taking one quoted argument,
        // which is returned. Without DOTALL both must be on the same line. A null script becomes
        // "null" through String.valueOf and gives "".
        Matcher m = Pattern.compile("backgroundColor = '[^']+'.*\\('(.+?)'\\)$")
                .matcher(String.valueOf(shadowOf(page).getLastEvaluatedJavascript()));
        return m.find() ? m.group(1) : "";
    }

    /** The pictures in sight (a page's top picture or story picture) */
    public static List<ImageView> shownPictures(View view) {
        List<ImageView> pictures = new ArrayList<>();
        // Only bitmap pictures that are shown and have a visible area count.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable && view.isShown()
                && view.getGlobalVisibleRect(new Rect())) {
            pictures.add((ImageView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            pictures.addAll(shownPictures(((ViewGroup) view).getChildAt(i)));
        }
        return pictures;
    }

    /** Draws the picture (a moving one moves on when drawn) and returns the part of it in sight */
    public static RectF shownPart(ImageView picture) {
        // The view must be laid out, since createBitmap throws on a zero width or height.
        picture.draw(new Canvas(Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888)));
        Matrix inverse = new Matrix();
        // The inverse maps the view's rectangle back into bitmap coordinates. At 2x scale a
        // 100x100 view shows a 50x50 part. If the matrix cannot be inverted, inverse stays the
        // identity and the view's own bounds come back.
        picture.getImageMatrix().invert(inverse);
        RectF part = new RectF(0, 0, picture.getWidth(), picture.getHeight());
        inverse.mapRect(part);
        return part;
    }

    /** The USFM editor in sight, or null */
    public static UsfmEditor shownEditor(View view) {
        // The first shown editor depth-first.
        if (view instanceof UsfmEditor && view.isShown()) {
            return (UsfmEditor) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            UsfmEditor found = shownEditor(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The first view of the type depth-first, the root included. Unlike the other finders, hidden
     * views count too. A null root gives null.
     */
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
