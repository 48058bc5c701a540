package com.lf.commons.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** One SQL query, found by its name; defaults/sampleValues give one value per placeholder. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Query {
  String name();

  String sql();

  String placeholders() default "";

  String sampleValues() default "";

  String defaults() default "";

  String description() default "";

  boolean validate() default true;

  boolean enabled() default true;

  String concurrency() default "CONCUR_READ_ONLY";
}
