/*
 * Nested in SqlStatements; DbUtils.getAnnotatedSql checks these before the other annotation kinds
 * and returns the sql of the first matching id.
 */
package com.lf.commons.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** One SQL statement, found by its id. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface SqlStatement {
  // Matched with String.equals, so case counts; with duplicate ids the first in the array wins.
  String id();

  String sql();

  String placeholder() default "";

  String table() default "";

  boolean system() default false;
}
