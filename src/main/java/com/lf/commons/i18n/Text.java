package com.lf.commons.i18n;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One text of a {@link Texts} annotation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Text {
  String key();

  String text();
}
