/*
 * Loads saved user preferences into the app config that a subclass supplies. Values come from the
 * application's shared preferences, so the context must be the BaseApplication. loadPreferences
 * copies list and checkbox values into the settings tree. The protected helpers set the interface
 * language and layout direction, each only when the config offers that setting.
 */
package org.renvaren.app.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.renvaren.app.lib.common.AbstractAppConfig;
import org.renvaren.app.lib.common.AppState;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.settings.Language;
import org.renvaren.app.lib.common.settings.LayoutSettings;
import org.renvaren.app.lib.common.settings.PreferenceMap;
import org.renvaren.app.lib.common.settings.tree.SettingsListItem;

public abstract class SettingsLoader
{
    protected Context context;

    /**
     * Creates a new SettingsLoader for the given context.
     * @param context
     */
    public SettingsLoader(Context context)
    {
        this.context = context;
    }

    protected abstract AbstractAppConfig getApp();

    /**
     * Uses the saved interface-language when the config offers that setting and a non-empty value
     * is saved. Otherwise, if language settings are enabled, it picks the config language matching
     * the device locale's code, such as fr on a French device. If neither applies, the translation
     * default stays as it was.
     */
    protected void loadInterfaceLanguage(SharedPreferences prefs)
    {
        boolean loaded = false;
        if (getRootConfig().getPreferences().containsKey("settings-interface-language"))
        {
            String lang = prefs.getString("interface-language", "");
            if (StringUtils.isNotEmpty(lang))
            {
                getRootConfig().getTranslations().setDefaultLanguage(lang);
                loaded = true;
            }
        }
        if (!loaded)
        {
            LayoutSettings layoutSettings = getRootConfig().getLanguages();
            if (layoutSettings.isEnabled())
            {
                Language langSetting = layoutSettings.findLanguage(Locale.getDefault().getLanguage());
                if (langSetting != null)
                {
                    getRootConfig().getTranslations().setDefaultLanguage(langSetting.getCode());
                }
            }
        }
    }

    protected AppState getRootConfig()
    {
        return getApp().getRootConfig();
    }

    /**
     * When the config offers this setting, a saved value overrides the config's
     * app-layout-direction; with none saved, the config value is written back unchanged.
     */
    protected void loadLayoutDirection(android.content.SharedPreferences prefs)
    {
        PreferenceMap prefsMap = getRootConfig().getPreferences();
        if (prefsMap.containsKey("settings-app-layout-direction"))
        {
            String setting = prefsMap.get("app-layout-direction");
            setting = prefs.getString("app-layout-direction", setting);
            prefsMap.put("app-layout-direction", setting);
        }
    }

    public void onPreferencesChanged() { }

    public void loadPreferences()
    {
        android.content.SharedPreferences prefs = getPreferences();
        // Only keys present in preferences are applied; items of other types, or with no saved
        // value, keep their config defaults.
        for (SettingsListItem item : getRootConfig().getSettingsTree())
        {
            String key = item.getKey();
            if (prefs.contains(key))
            {
                switch (item.getType())
                {
                    case LIST:
                        item.setSelected(prefs.getString(key, null));
                        break;

                    case CHECKBOX:
                        item.setCheckboxValue(prefs.getBoolean(key, false));
                        break;
                }
            }
        }
    }

    /**
     * Casts the context passed to the constructor, which therefore must be the BaseApplication or
     * this throws ClassCastException.
     */
    protected SharedPreferences getPreferences()
    {
        return ((BaseApplication)context).getPreferences();
    }
}
