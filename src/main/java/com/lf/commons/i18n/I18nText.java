package com.lf.commons.i18n;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One text of a {@link I18nTexts} annotation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface I18nText {
  String key();

  String text();
}
