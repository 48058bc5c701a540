package com.lf.commons.i18n;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;

/**
 * Reads texts declared with {@link LocalizedTexts}, {@link Messages}, {@link Texts} or
 * {@link I18nTexts} on the constructors or the class itself.
 */
public class TextReader {

  private TextReader() {
  }

  /** The text declared for key on any constructor of cls or on cls, or null when absent. */
  public static String getText(Class cls, String key) {
    for (Constructor<?> c : cls.getDeclaredConstructors()) {
      String text = find(c, key);
      if (text != null) {
        return text;
      }
    }
    return find(cls, key);
  }

  private static String find(AnnotatedElement e, String key) {
    LocalizedTexts lt = e.getAnnotation(LocalizedTexts.class);
    if (lt != null) {
      for (LocalizedText t : lt.texts()) {
        if (t.key().equals(key)) {
          return t.text();
        }
      }
    }
    Messages ms = e.getAnnotation(Messages.class);
    if (ms != null) {
      for (Message t : ms.messages()) {
        if (t.key().equals(key)) {
          return t.text();
        }
      }
    }
    Texts ts = e.getAnnotation(Texts.class);
    if (ts != null) {
      for (Text t : ts.entries()) {
        if (t.key().equals(key)) {
          return t.text();
        }
      }
    }
    I18nTexts it = e.getAnnotation(I18nTexts.class);
    if (it != null) {
      for (I18nText t : it.value()) {
        if (t.key().equals(key)) {
          return t.text();
        }
      }
    }
    return null;
  }
}
