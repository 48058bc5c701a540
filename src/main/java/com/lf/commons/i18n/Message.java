package com.lf.commons.i18n;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One text of a {@link Messages} annotation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Message {
  String key();

  String text();
}
