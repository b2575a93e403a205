/*
 * Application base that holds the app config, a lazily opened shared preferences file and a set of
 * URLs being downloaded, with overridable factories for web views, analytics visitors and
 * settings. The download set is created in onCreate, so the download methods work only after the
 * platform has called it.
 */
package org.renvaren.app.android.common;

import android.app.Application;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.renvaren.app.android.common.components.BaseWebView;
import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.lib.common.AbstractAppConfig;
import org.renvaren.app.lib.common.analytics.NodeVisitor;
import org.renvaren.app.lib.common.settings.LanguageList;
import org.renvaren.app.lib.common.settings.ProviderEntry;
import org.renvaren.app.lib.document.Project;

public abstract class BaseApplication extends Application
{
    /**
     * URLs currently downloading; being a set, adding the same URL twice keeps a single entry.
     */
    private Set<String> downloadUrls;
    private AbstractAppConfig app;
    private android.content.SharedPreferences preferences = null;

    /**
     * Returns no analytics visitor; subclasses override this to supply one.
     */
    public NodeVisitor createAnalyticsVisitor(ProviderEntry provider)
    {
        return null;
    }

    public abstract Project createApp();

    public BaseWebView createWebView(AbstractAppConfig config, Context context)
    {
        return new CustomisedWebView(context);
    }

    public void addDownload(String url)
    {
        downloadUrls.add(url);
    }

    public void setApp(AbstractAppConfig app) {

        this.app = app;
    }

    public AbstractAppConfig getApp()
    {
        return app;
    }

    public boolean isDownloading(String url)
    {
        return downloadUrls.contains(url);
    }

    /**
     * Opens the private preferences file named pref on first use and returns that same instance
     * afterwards.
     */
    public android.content.SharedPreferences getPreferences()
    {
        if (preferences == null)
        {
            preferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public void removeDownload(String url)
    {
        downloadUrls.remove(url);
    }

    public boolean hasDownloads()
    {
        return downloadUrls.size() > 0;
    }

    // The app's interface texts: the app definition's translation in the interface language, else string
    // resources named by key; the key itself if there is none
    public String getLocalizedString(String key)
    {
        LanguageList texts = (app != null ? app.getRootConfig().getTranslations() : null);
        String text = (texts != null ? texts.getText(texts.getDefaultLanguage(), key) : null);
        if (text != null)
            return text;
        // Looks up a string resource by name; 0 means no resource has that name.
        int id = getResources().getIdentifier(key, "string", getPackageName());
        return (id != 0) ? getString(id) : key;
    }

    /**
     * Returns null here; subclasses may override it to supply settings.
     */
    public Settings createSettings()
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        downloadUrls = new HashSet<>();
    }
}
