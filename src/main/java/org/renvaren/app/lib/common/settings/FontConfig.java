/*
 * Font service settings: an optional service name and path, a mode that defaults to MANUAL, a
 * caption and a list of options. Only the caption and the mode have setters.
 */
package org.renvaren.app.lib.common.settings;

public class FontConfig {
    private String serviceName = null;
    private String servicePath = null;
    private ConfigMode mode = ConfigMode.MANUAL;
    private String caption = "";
    private ObjectList options = new ObjectList();

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setMode(ConfigMode mode) {
        this.mode = mode;
    }
}
