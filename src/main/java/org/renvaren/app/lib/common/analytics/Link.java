/*
 * Metadata subtype that also carries a URL; withUrl sets it and returns this same object for
 * chaining.
 */
package org.renvaren.app.lib.common.analytics;

public class Link extends Metadata {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public Link withUrl(String url) {
        setUrl(url);
        return this;
    }

    public String getUrl() {
        return url;
    }
}
