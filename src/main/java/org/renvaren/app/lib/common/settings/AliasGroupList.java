/*
 * List of groups with a helper that appends a new empty group and returns it.
 */
package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

public class AliasGroupList extends ArrayList<AliasGroup> {
    public AliasGroup addAliasGroup() {
        AliasGroup group = new AliasGroup();
        this.add(group);
        return group;
    }
}
