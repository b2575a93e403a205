package org.renvaren.app.lib.common.settings;

/** An analytics provider in use, with its id and name */
public class ProviderEntry {
    private String id;
    private String name = "";
    private AnalyticsProvider provider;

    public ProviderEntry(String id) {
        this.id = id;
    }

    public AnalyticsProvider getProvider() {
        return provider;
    }

    public void setProvider(AnalyticsProvider provider) {
        this.provider = provider;
    }

    public void setName(String name) {
        this.name = name;
    }
}
