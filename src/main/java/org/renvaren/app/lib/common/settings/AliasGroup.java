/*
 * Ordered list of NameAlias entries; addAlias parses the text into a new entry, appends it without
 * checking for duplicates, and returns it.
 */
package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;
import java.util.List;

public class AliasGroup {
    private List<NameAlias> aliases = new ArrayList<>();

    public List<NameAlias> getAliases() {
        return aliases;
    }

    public NameAlias addAlias(String text) {
        NameAlias alias = new NameAlias(text);
        aliases.add(alias);
        return alias;
    }
}
