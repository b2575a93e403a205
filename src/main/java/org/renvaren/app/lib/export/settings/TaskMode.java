/*
 * Two modes, several tasks or a single job, each tied to a string value and indexed by that value
 * in a map filled at class load; Settings starts with MULTIPLE_TASKS.
 */
package org.renvaren.app.lib.export.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TaskMode {
    MULTIPLE_TASKS("tasks"),
    SINGLE_JOB("job");
    
    static private final Map<String, TaskMode> BY_NAME = new HashMap<String, TaskMode>();
    static {
        for (TaskMode mode : EnumSet.allOf(TaskMode.class)) {
            BY_NAME.put(mode.getValue(), mode);
        }
    }
    
    private String value;
    
    TaskMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
