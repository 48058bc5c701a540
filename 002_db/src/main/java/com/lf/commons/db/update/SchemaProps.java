package com.lf.commons.db.update;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import com.lf.commons.core.Logger;

/** The schema properties (key, value) read from the SYSSCHEMAPROP table. */
public class SchemaProps {

  /** Key of the schema version. */
  public static final String SCHEMA_VERSION = "SCHEMA_VERSION";

  private final Map<String, String> props = new LinkedHashMap<String, String>();

  /**
   * Reads the rows of sql (first column key, second value). A missing table (a new database)
   * leaves the properties empty.
   */
  public void readProps(Connection c, String sql) {
    props.clear();
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      while (rs.next()) {
        props.put(rs.getString(1), rs.getString(2));
      }
    } catch (SQLException e) {
      Logger.log(Level.CONFIG, "No schema properties: " + e.getMessage());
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
