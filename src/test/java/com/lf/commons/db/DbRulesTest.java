/*
 * Checks the DbUtils helpers and the SQL text handling of EmbeddedConnection. It covers the
 * row-state masks, the lookup of SQL by id across the annotation families, schema substitution of
 * table placeholders, masking of passwords in URLs, and reading a row from an embedded Derby
 * database into a DataRecord. The three nested classes carry only annotations, one or two families
 * each, for the lookup test.
 */
package com.lf.commons.db;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.commons.db.embedded.EmbeddedConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class DbRulesTest {

  /**
   * Mixes id-based statements with query definitions that use key or name, so all three kinds of
   * identifier must be found.
   */
  @SqlStatements(statements = {@SqlStatement(id = "A", sql = "s1")})
  @QueryDefinitions(queries = {@QueryDefinition(key = "B", sql = "s2"),
      @QueryDefinition(name = "C", sql = "s3")})
  static class Annotated1 {
  }

  @Queries({@Query(name = "D", sql = "s4")})
  @SqlQueries(queries = {@SqlQuery(name = "E", sql = "s5")})
  static class Annotated2 {
  }

  @Queries(queries = {@Query(name = "F", sql = "s6")})
  static class Annotated3 {
  }

  @Test
  void rowStates() {
    // Bits 1, 2 and 4 stand for 'A', 'I' and 'D'; 7 sets all three and 3 sets the first two,
    // listed in that order.
    assertEquals("('A', 'I', 'D')", DbUtils.rowStates(7));
    assertEquals("('A', 'I')", DbUtils.rowStates(3));
    assertEquals("('D')", DbUtils.rowStates(4));
    assertEquals(2, DbUtils.parseRowState("I"));
    assertEquals(4, DbUtils.parseRowState("D"));
  }

  @Test
  void annotatedSqlFromEveryFamily() {
    assertEquals("s1", DbUtils.getAnnotatedSql(Annotated1.class, "A"));
    assertEquals("s2", DbUtils.getAnnotatedSql(Annotated1.class, "B"));
    assertEquals("s3", DbUtils.getAnnotatedSql(Annotated1.class, "C"));
    assertEquals("s4", DbUtils.getAnnotatedSql(Annotated2.class, "D"));
    assertEquals("s5", DbUtils.getAnnotatedSql(Annotated2.class, "E"));
    assertEquals("s6", DbUtils.getAnnotatedSql(Annotated3.class, "F"));
    // An id declared only on another class is not found, and the result is null rather than an
    // exception.
    assertNull(DbUtils.getAnnotatedSql(Annotated2.class, "A"));
  }

  @Test
  void substituteQualifiesUpperCaseTables() {
    EmbeddedConnection c = new EmbeddedConnection(new Properties(), null);
    // Renames the BATTMANDATA schema to DATA2; tables of the other schema keep the BATTMANSYS
    // prefix.
    c.setSchemaName("BATTMANDATA", "DATA2");
    // Upper-case placeholders naming tables or sequences get their schema prefix; the lower-case
    // %rowstates% is left as it is.
    assertEquals("select BATTMANSYS.SYSUSER.* from BATTMANSYS.SYSUSER, DATA2.BATTERY, "
            + "BATTMANSYS.SEQ_X where S in %rowstates%",
        c.substitute("select %SYSUSER%.* from %SYSUSER%, %BATTERY%, %SEQ_X% where S in %rowstates%"));
    // resolveSql with a table name replaces only that placeholder, so %BATTERY% stays unchanged.
    assertEquals("x DATA2.MXDATA %BATTERY%", c.resolveSql("x %MXDATA% %BATTERY%", "MXDATA"));
    // Both the bootPassword attribute and a password before @ are replaced by five asterisks.
    assertEquals("jdbc:derby:db;bootPassword=*****",
        c.displayName("jdbc:derby:db;bootPassword=secret"));
    assertEquals("jdbc:mysql://u:*****@h/db", c.displayName("jdbc:mysql://u:pw@h/db"));
  }

  @Test
  void connectAndReadRecords() throws Exception {
    EmbeddedConnection db = ConnectionPoolTest.derby("recdb");
    assertEquals(0, db.connect(db.getConnectionUrl()));
    // A missing database opened without create=true makes connect return 1 instead of throwing.
    assertEquals(1, new EmbeddedConnection(new Properties(), null).connect("jdbc:derby:missing"));
    Connection c = db.getConnection();
    try (Statement st = c.createStatement()) {
      st.execute("create table T (ID int, ROWSTATE char(1), DATA blob)");
      st.execute("insert into T values (5, 'I', null)");
    }
    ResultSet rs = DbUtils.executeQuery(c, "select * from T", ResultSet.CONCUR_READ_ONLY);
    assertTrue(rs.next());
    DataRecord r = DbUtils.toRecord(rs, db);
    DbUtils.close(rs);
    assertTrue(rs.isClosed());
    // The stored 'I' is read back as mask bit 2.
    assertEquals(2, r.getInt("ROWSTATE"));
    // Column names match regardless of case, and the integer converts to String.
    assertEquals("5", r.getValue("id", String.class, null));
    // A null BLOB yields the default given.
    assertEquals("none", r.getValue("DATA", String.class, "none"));
    assertSame(db, r.getConnector());
    // Closing a null result set is accepted without an exception.
    DbUtils.close(null);
    assertTrue(db.disconnect());
    assertFalse(db.isConnected());
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    TestFolders.drop();
  }
}
