/*
 * Rules for where a split point falls, each paired with a lowercase string value. The static map
 * from that value to its constant is built when the class loads, and Settings starts with
 * PERCENT_50.
 */
package org.renvaren.app.lib.export.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SplitRule {
    NONE("none"),
    PERCENT("percent"),
    PERCENT_50("percent50"),
    AFTER_CURRENT("aftercurrent"),
    BEFORE_NEXT("beforenext"),
    RATE("rate");
    
    static private final Map<String, SplitRule> BY_NAME = new HashMap<String, SplitRule>();
    static {
        for (SplitRule format : EnumSet.allOf(SplitRule.class)) {
            BY_NAME.put(format.getValue(), format);
        }
    }
    
    private String value;
    
    SplitRule(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
