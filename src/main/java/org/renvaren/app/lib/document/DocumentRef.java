/*
 * Groups a document, a page within it and a text string so they can be passed around as one value;
 * each is set on its own, and the has-methods only check the document and page for null.
 */
package org.renvaren.app.lib.document;

public class DocumentRef {
  private Document document;
  private String text;
  private Verse page;

  public Document getDocument() {
    return document;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setDocument(Document document) {
    this.document = document;
  }

  public void setPage(Verse page) {
    this.page = page;
  }

  public boolean hasDocument() {
    return document != null;
  }

  public Verse getPage() {
    return page;
  }

  public boolean hasPage() {
    return page != null;
  }

  public String getText() {
    return text;
  }
}
