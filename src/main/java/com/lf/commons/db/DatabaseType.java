package com.lf.commons.db;

/** Database kinds; id names the resources (update script, SQL overrides) of a kind. */
public enum DatabaseType {
  DEFAULT("default"),
  DERBY("derby"),
  MYSQL("mysql"),
  POSTGRESQL("postgresql"),
  ORACLE("oracle"),
  SQLSERVER("sqlserver");

  public final String id;

  DatabaseType(String id) {
    this.id = id;
  }
}
