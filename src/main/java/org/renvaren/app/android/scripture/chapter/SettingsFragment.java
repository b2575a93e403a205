package org.renvaren.app.android.scripture.chapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.renvaren.app.android.common.components.ContentsView;
import org.renvaren.app.android.common.components.LinkListener;
import org.renvaren.app.lib.common.html.SettingsPage;
import org.renvaren.app.lib.common.settings.tree.SettingsItemType;
import org.renvaren.app.lib.common.settings.tree.SettingsListItem;
import org.renvaren.app.lib.common.util.StringUtils;

/**
 * The settings screen: the page of the project's settings tree (a tap on item n is "I-n"), and the choices of a
 * list item (a tap on entry n is "L-n"). A choice is saved in the app's preferences, where SettingsLoader reads it.
 */
public class SettingsFragment extends BaseScriptureFragment {
    private SettingsListener settingsListener;
    private ContentsView settingsView;
    private SettingsListItem shownList = null;     // the item whose choices are shown; null on the settings page

    // The page's titles and choices are translation keys: they show in the interface language
    private SettingsPage getSettingsPage() {
        return new SettingsPage(getProject()) {
            @Override
            protected String localize(String key) {
                return getLocalizedString(key);
            }
        };
    }

    private void showSettings() {
        shownList = null;
        settingsView.setContent(getSettingsPage().renderSettings());
    }

    private void handleLink(String url) {
        url = url.substring(url.lastIndexOf("/") + 1);
        int index = StringUtils.toInt(url.substring(2));
        if (url.startsWith("I-")) {
            SettingsListItem item = getProjectConfig().getSettingsTree().get(index);
            if (item.getType() == SettingsItemType.LIST) {
                shownList = item;
                settingsView.setContent(getSettingsPage().renderRadioList(item));
            } else {
                item.setCheckboxValue(!item.getCheckboxValue());
                getPreferences().edit().putBoolean(item.getKey(), item.getCheckboxValue()).apply();
                settingsView.evaluateJavascript("changeCheckbox(" + index + ", " + item.getCheckboxValue() + ");", null);
                settingsListener.onPreferencesChanged();
            }
        } else if (url.startsWith("L-")) {
            getPreferences().edit().putString(shownList.getKey(), shownList.getEntryValues()[index]).apply();
            settingsListener.onPreferencesChanged();
            showSettings();
        }
    }

    // Back from a list of choices shows the settings page again
    public boolean handleBackPressed() {
        boolean handled = (shownList != null);
        if (handled) {
            showSettings();
        }
        return handled;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        settingsListener = (SettingsListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initialize();
        settingsView = createContentsView();
        settingsView.applySettings();
        settingsView.configureForContents();
        settingsView.setLinkListener(new LinkListener() {
            @Override
            public void onBackRequested() {
                getActivity().onBackPressed();
            }

            @Override
            public void onLinkClicked(String url) {
                handleLink(url);
            }
        });
        showSettings();
        return settingsView;
    }

    // Listeners

    public interface SettingsListener {
        void onPreferencesChanged();
    }
}
