/*
 * Collects the analytics visitors for the app. The constructor asks the application for a visitor
 * for each provider in the app's analytics settings and keeps only the non-null ones. The
 * NodeWalker base reads the list through getVisitors and the settings through getConfig, and
 * isEnabled reports true only when at least one visitor was made.
 */
package org.renvaren.app.android.common;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.AbstractAppConfig;
import org.renvaren.app.lib.common.analytics.NodeVisitor;
import org.renvaren.app.lib.common.analytics.NodeWalker;
import org.renvaren.app.lib.common.settings.AnalyticsSettings;
import org.renvaren.app.lib.common.settings.ProviderEntry;

/**
 * The app's analytics dispatcher: one visitor per analytics provider of the app definition,
 * each made by the application's createAnalyticsVisitor(provider).
 */
public class StyleSource extends NodeWalker
{
    private AbstractAppConfig app;
    private List<NodeVisitor> visitors = new ArrayList<>();

    public StyleSource(BaseApplication application, AbstractAppConfig app)
    {
        // Set before the loop because getConfig reads it.
        this.app = app;
        for (ProviderEntry provider : getConfig().getProviders())
        {
            NodeVisitor visitor = application.createAnalyticsVisitor(provider);
            if (visitor != null)
            {
                visitors.add(visitor);
            }
        }
    }

    @Override
    public Iterable<NodeVisitor> getVisitors()
    {
        return visitors;
    }

    @Override
    protected AnalyticsSettings getConfig()
    {
        return app.getRootConfig().getAnalytics();
    }

    @Override
    protected boolean isEnabled()
    {
        return !visitors.isEmpty();
    }
}
