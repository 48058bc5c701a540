package com.lf.commons.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** One SQL query, found by its name; samples give one value per placeholder. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface SqlQuery {
  String name();

  String sql();

  String placeholders() default "";

  String samples() default "";

  boolean testable() default true;

  String concurrency() default "CONCUR_READ_ONLY";
}
