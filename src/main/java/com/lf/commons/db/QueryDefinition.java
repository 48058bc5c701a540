package com.lf.commons.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One SQL query, found by its key or name. placeholders lists the %name% tokens in sql, and the
 * test/sample values give one value per placeholder (CSV). concurrency names a ResultSet constant,
 * method a Statement method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface QueryDefinition {
  String key() default "";

  String name() default "";

  String sql();

  String placeholders() default "";

  boolean testable() default true;

  boolean verify() default true;

  boolean enabled() default true;

  String testValues() default "";

  String sampleValues() default "";

  String placeholderValues() default "";

  String concurrency() default "CONCUR_READ_ONLY";

  String method() default "executeQuery";
}
