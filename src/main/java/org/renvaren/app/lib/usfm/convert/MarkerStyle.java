/*
 * Describes one marker's style as a kind plus an optional category set; the static helpers accept
 * a null style, such as a map lookup may return.
 */
package org.renvaren.app.lib.usfm.convert;

import java.util.EnumSet;

public class MarkerStyle
{
  private StyleKind type;
  private EnumSet<StyleCategory> categories;

  private boolean flagged = false;

  private String marker;

  public MarkerStyle(String marker) {
    this.marker = marker;
  }

  // Category convenience methods

  public static EnumSet<StyleCategory> categoriesOf(MarkerStyle m) {
    return m != null ? m.getCategories() : EnumSet.noneOf(StyleCategory.class);
  }

  public static boolean isInlineStyle(MarkerStyle m) { return m != null && m.isInline(); }
  public static boolean isParagraphStyle(MarkerStyle m) { return m != null && m.getType() == StyleKind.PARAGRAPH_STYLE; }

  // Getters/Setters

  public StyleKind getType()
  {
    return type;
  }

  public void setCategories(EnumSet<StyleCategory> e) { categories = e; }
  public void setType(StyleKind t) { type = t; }

  /**
   * Hands back the stored set itself, so edits to it change this style.
   */
  public EnumSet<StyleCategory> getCategories() { return categories != null ? categories : EnumSet.noneOf(StyleCategory.class); }

  /**
   * Once categories are set they alone decide, so a CHARACTER_STYLE whose set lacks INLINE is not
   * inline; the kind only counts when no set was given.
   */
  public boolean isInline() { return categories != null ? categories.contains(StyleCategory.INLINE) : type == StyleKind.CHARACTER_STYLE; }
}
