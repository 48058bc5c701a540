package com.lf.commons.db.update;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import com.lf.commons.core.Logger;

/** The schema properties (key, value) read from the SYSSCHEMAPROP table. */
public class SchemaProps {

  /** Key of the schema version. */
  public static final String SCHEMA_VERSION = "SCHEMA_VERSION";

  private final Map<String, String> props = new LinkedHashMap<String, String>();

  /** SQLStates of "table not found": Derby, PostgreSQL, MySQL/MariaDB. */
  private static final Set<String> NO_TABLE = Set.of("42X05", "42P01", "42S02");

  /**
   * Reads the rows of sql (first column key, second value). A missing table (a new database)
   * leaves the properties empty; any other failure is logged as a warning and leaves them empty
   * too (the version unknown).
   */
  public void readProps(Connection c, String sql) {
    props.clear();
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      while (rs.next()) {
        props.put(rs.getString(1), rs.getString(2));
      }
    } catch (SQLException e) {
      if (NO_TABLE.contains(e.getSQLState())) {
        Logger.log(Level.CONFIG, "No schema properties: " + e.getMessage());
      } else {
        Logger.getLogger().log(Level.WARNING, "Schema properties not read: " + e, e);
      }
    }
  }

  /** The schema version, null when unknown. */
  public String getSchemaVersion() {
    return getProperty(SCHEMA_VERSION);
  }

  public String getProperty(String key) {
    return props.get(key);
  }

  public void setProperty(String key, String value) {
    props.put(key, value);
  }
}
