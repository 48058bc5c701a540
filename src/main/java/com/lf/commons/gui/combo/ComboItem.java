package com.lf.commons.gui.combo;

/** A combo box entry: a key and the text shown for it. */
public class ComboItem {

  private final Object key;
  private final String text;

  public ComboItem(Object key, String text) {
    this.key = key;
    this.text = text;
  }

  public Object getKey() {
    return key;
  }

  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    return text;
  }
}
