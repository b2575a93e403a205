package org.renvaren.app.lib.common.util;

/** Formats text for display */
public class TextFormatter {

    /** Returns the text with its digits written in the numeral system (SelectorPopup's chapter and verse numbers) */
    public static String format(String text, NumeralSystem numerals) {
        char zero = zeroDigit(numerals);
        if (text == null || zero == '0')
            return text;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray())
            sb.append(ch >= '0' && ch <= '9' ? (char) (zero + ch - '0') : ch);
        return sb.toString();
    }

    private static char zeroDigit(NumeralSystem numerals) {
        switch (numerals) {
            case ARABIC_INDIC: return '\u0660';
            case PERSIAN: return '\u06F0';
            case DEVANAGARI: return '\u0966';
            case BENGALI: return '\u09E6';
            case THAI: return '\u0E50';
            case KHMER: return '\u17E0';
            case MYANMAR: return '\u1040';
            default: return '0';
        }
    }
}
