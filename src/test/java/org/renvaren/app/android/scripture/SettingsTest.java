/*
 * Robolectric tests of settings that last across a restart: layout direction and interface
 * language, text size, and the colour theme. Each test builds the activity with start() and drives
 * it by options-menu titles and RunApp step strings. It then reloads the project and sends a
 * restart step, so the checks see saved values rather than state held in memory. Menu items are
 * matched by their shown title, so once the interface language changes, the tests must use the
 * French titles.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.ProjectActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Saved settings, the text size and the colour theme, from the app's start */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application object Robolectric creates for the test. Calling loadProject on it chooses
     * the project that the next activity reads.
     */
    private final ScriptureApp app = (ScriptureApp) RuntimeEnvironment.getApplication();

    private static ActivityController<ProjectActivity> start() {
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Finds the options-menu item by its shown title and invokes it directly, then idles the main
     * looper so posted work is done before returning. A title that is not found throws
     * AssertionError, so calling this also asserts that the title exists.
     */
    private static void tapMenu(ProjectActivity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * The first WebView on screen is taken as the reader page.
     */
    private static WebView page(ProjectActivity activity) {
        return RunApp.shownWebViews(activity.getWindow().getDecorView()).get(0);
    }

    /**
     * A step may lack ':' and then gets an empty argument, which steps such as back and restart
     * rely on. Each returned controller replaces the previous one.
     */
    private static ActivityController<ProjectActivity> perform(ActivityController<ProjectActivity> controller, String steps) {
        for (String step : steps.split(";")) {
            controller = RunApp.perform(controller, step.split(":", 2)[0], step.contains(":") ? step.split(":", 2)[1] : "");
            ShadowLooper.idleMainLooper();
        }
        return controller;
    }

    @Test
    public void chosenLayoutDirectionAndInterfaceLanguageApplyAtOnceAndAfterARestart() {
        app.loadProject("tests/settings.xml");
        // Opens the Settings page, then item I-1, whose list of choices is checked next.
        ActivityController<ProjectActivity> controller = perform(start(), "menu:Settings;link:I-1");
        // the choices of the layout direction, the one in force checked
        assertTrue(RunApp.shownPages(controller.get().getWindow().getDecorView()).get(0)
                .contains("<img id=\"R-0\" src=\"ic_radio_button_checked_24_black.png\" />"));
        // Picks L-1 in the open list, then opens I-0 and picks L-1 there. Together these give
        // right-to-left layout and French text, as checked below.
        controller = perform(controller, "link:L-1;link:I-0;link:L-1");
        View screen = controller.get().getWindow().getDecorView();
        assertEquals(View.LAYOUT_DIRECTION_RTL, screen.getLayoutDirection());
        String settings = RunApp.toText(RunApp.shownPages(screen).get(0));
        // The page is compared as plain text from RunApp.toText. The same string is the failure
        // message, so a mismatch prints the whole page.
        assertTrue(settings, settings.contains("Langue de l'interface Français Sens de l'affichage De droite à gauche"));

        // the device turns: back still leads from a list to the settings page, then to the reader
        controller = perform(controller, "turn:land;link:I-1;back;back");
        assertTrue(RunApp.toText(RunApp.shownPages(controller.get().getWindow().getDecorView()).get(0)).contains("Ruth 1"));
        // tapMenu throws if no item has this French title, so this line is itself the check.
        tapMenu(controller.get(), "Taille du texte");     // its menu in the interface language
        app.loadProject("tests/settings.xml");      // the app is started again
        // The project was reloaded just before the restart, so the right-to-left direction and the
        // 'Paramètres' title can only come from saved settings.
        controller = perform(controller, "restart");
        assertEquals(View.LAYOUT_DIRECTION_RTL, controller.get().getWindow().getDecorView().getLayoutDirection());
        tapMenu(controller.get(), "Paramètres");
    }

    @Test
    public void fontSizePopupChangesThePageAndIsKeptAfterARestart() {
        ActivityController<ProjectActivity> controller = start();
        // 20px is this project's text size before any change.
        assertTrue(RunApp.shownPages(controller.get().getWindow().getDecorView()).get(0).contains("body { font-size: 20px;"));
        tapMenu(controller.get(), "Text size");
        RunApp.perform(controller, "seek", "18");    // the smallest size (12) + 18
        ShadowLooper.idleMainLooper();
        // The open page gets the new size by JavaScript, not by a reload, so the check reads the
        // last evaluated script.
        assertTrue(shadowOf(page(controller.get())).getLastEvaluatedJavascript().contains("fontSize = '30px'"));
        app.loadProject(ScriptureApp.APP_DEFINITION_FILE);     // the app is started again
        // The restart step's returned controller is kept, and the later checks read the rebuilt
        // page from it.
        controller = RunApp.perform(controller, "restart", "");
        ShadowLooper.idleMainLooper();
        assertTrue(RunApp.shownPages(controller.get().getWindow().getDecorView()).get(0).contains("body { font-size: 30px;"));
    }

    @Test
    public void darkThemeChangesThePageBackground() {
        ProjectActivity activity = start().get();
        // The light theme is the starting state with a white WebView background. The Dark menu
        // item turns it black without a restart.
        assertEquals(Color.WHITE, shadowOf(page(activity)).getBackgroundColor());
        tapMenu(activity, "Dark");
        assertEquals(Color.BLACK, shadowOf(page(activity)).getBackgroundColor());
    }
}
