/*
 * A name paired with an alias, both parsed from one piece of text.
 */
package org.renvaren.app.lib.common.settings;

import java.util.List;

import org.renvaren.app.lib.common.util.StringUtils;

public class NameAlias {
    private String name;
    private String alias;

    /**
     * Text that contains "|" but does not start with it is split into a trimmed name and alias,
     * e.g. "Blue | Azure" gives "Blue" and "Azure". If the split yields only one item, the alias
     * stays null. Any other text is used whole, untrimmed, for both fields.
     */
    public NameAlias(String text) {
        if (text.contains("|") && !text.startsWith("|")) {
            List<String> items = StringUtils.split(text, '|');
            this.name = items.get(0).trim();
            if (items.size() > 1)
                this.alias = items.get(1).trim();
        } else {
            this.name = text;
            this.alias = text;
        }
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
