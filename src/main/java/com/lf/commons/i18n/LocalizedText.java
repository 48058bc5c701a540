package com.lf.commons.i18n;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One text of a {@link LocalizedTexts} annotation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface LocalizedText {
  String key();

  String text();
}
