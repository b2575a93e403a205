package org.renvaren.app.lib.common.util;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** The digits used to write numbers in the text */
public enum NumeralSystem {
    DEFAULT("default"),
    ARABIC_INDIC("arabic-indic"),
    PERSIAN("persian"),
    DEVANAGARI("devanagari"),
    BENGALI("bengali"),
    THAI("thai"),
    KHMER("khmer"),
    MYANMAR("myanmar");

    private static final Map<String, NumeralSystem> BY_VALUE = new HashMap<>();
    static {
        for (NumeralSystem system : EnumSet.allOf(NumeralSystem.class)) {
            BY_VALUE.put(system.value, system);
        }
    }

    private String value;

    NumeralSystem(String value) {
        this.value = value;
    }

    /** Returns the numeral system for the value, or DEFAULT */
    public static NumeralSystem fromValue(String value) {
        NumeralSystem system = (value != null) ? BY_VALUE.get(value.toLowerCase()) : null;
        return system != null ? system : DEFAULT;
    }
}
