/*
 * Tests the pure battery rules of BatteryQueries on rows built in memory: capacity unit
 * conversion, the summary and detail texts, chemistry matching, charge profiles and charge curves.
 * Only capacityAndCellTypeFromResultSet uses a database, an in-memory Derby one, to feed real
 * ResultSet rows to the fallback from the MY columns to the BA columns.
 */
package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.core.ColorScheme;
import com.lf.commons.db.ResultRow;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Battery rules. */
class BatteryRulesTest {

  /** A row of the given column/value pairs. */
  static ResultRow row(String... pairs) {
    // pairs alternates column and value, so it must have an even length; a column is found by its
    // exact name, and a missing one yields the caller's default.
    Map<String, Object> m = new HashMap<>();
    for(int i = 0; i < pairs.length; i += 2) {
      m.put(pairs[i], pairs[i + 1]);
    }
    return new ResultRow() {
      public <T> T getValue(String column, Class<T> type, T def) {
        Object v = m.get(column);
        return v == null ? def : type.cast(v);
      }
    };
  }

  /**
   * A cell of 2.500 Ah, that is 2500 mAh, the base of the charge ratio examples below.
   */
  static final ResultRow CELL = row("MYNAME", "Cell1", "BASIZE", "AA", "MYCELLTYPE", "Ni-MH", "MYVOLTAGE", "1.2",
      "MYCAPACITY", "2.500", "MYCAPAUNIT", "Ah");

  @Test
  void normalizeCapacity() {
    // 2500 mAh is 2.5 Ah and 1.2 Ah is 1200 mAh; a leading space in the unit is accepted and equal
    // units return the value unchanged, but unit names are case-sensitive, so mah is rejected.
    assertEquals(2.5, BatteryQueries.normalizeCapacity(2500, "mAh", "Ah"), 1e-9);
    assertEquals(1200, BatteryQueries.normalizeCapacity(1.2, " Ah", "mAh"), 1e-9);
    assertEquals(7, BatteryQueries.normalizeCapacity(7, "Ah", "Ah"), 1e-9);
    assertThrows(IllegalArgumentException.class, () -> BatteryQueries.normalizeCapacity(1, "mah", "Ah"));
  }

  @Test
  void buildSummaryKeepsEveryPart() {
    // Each present part is followed by a space, the voltage gets V and the capacity its unit; the
    // MYID= prefix appears for 7 and 3 but not for -1, and a null row leaves only the prefix.
    assertEquals("MYID=7 Cell1 AA Ni-MH 1.2 V 2.500 Ah ", BatteryQueries.buildSummary(CELL, 7));
    assertEquals("Cell1 AA Ni-MH 1.2 V 2.500 Ah ", BatteryQueries.buildSummary(CELL, -1));
    assertEquals("MYID=3 ", BatteryQueries.buildSummary(null, 3));
  }

  @Test
  void detailHtmlFromTheGetters() {
    String html = BatteryQueries.buildDetailHtml(row("MYNAME", "Cell1", "BANAME", "Eneloop", "MYSIZE", " ", "BASIZE", "AA",
        "BAIEC", "HR6", "MYCAPACITY", "2500.000", "MYCAPAUNIT", "mAh", "MYCOMMENT", "<new>"));
    // Runs of two or more padding spaces become | so the column layout can be compared; the blank
    // MYSIZE falls back to BASIZE, 2500.000 prints as 2500, empty fields keep their label and the
    // comment is HTML-escaped.
    assertEquals("<html><h3>Cell1</h3><pre>Battery Type|Eneloop\nSize|AA\nIEC Name|HR6\nOther Sizes|\nCell Type|\n"
        + "Voltage|\nCapacity|2500 mAh\nCategory|\nComment|&lt;new&gt;\n</pre></html>", html.replaceAll(" {2,}", "|"));
  }

  @Test
  void matchesChemistry() {
    // Ni-MH matches both NiMH and NiCd but neither a brand name nor an unknown type; a null row
    // matches any type, and Li.Fe matches LiFePO4.
    assertTrue(BatteryQueries.matchesChemistry(CELL, "NiMH"));
    assertTrue(BatteryQueries.matchesChemistry(CELL, "NiCd"));
    assertFalse(BatteryQueries.matchesChemistry(CELL, "Eneloop"));
    assertFalse(BatteryQueries.matchesChemistry(CELL, "Unknown"));
    assertTrue(BatteryQueries.matchesChemistry(null, "LiIon"));
    assertTrue(BatteryQueries.matchesChemistry(row("MYCELLTYPE", "Li.Fe"), "LiFePO4"));
  }

  @Test
  void buildChargeProfile() {
    // 1.25 A on 2.5 Ah is 1.25 / 2.5 = 0.5C, and for LiFePO4 the fast rates are 4C charge and 8C
    // discharge; 0.2 A on 100 mAh (0.1 Ah) gives 2C, and without a row there is no standard charge
    // ratio.
    ChargeProfile p = BatteryQueries.buildChargeProfile(CELL, "LiFePO4", 1.25); // 1.25 A on 2500 mAh
    assertEquals(2500.0, p.capaInmAh, 1e-9);
    assertEquals("0.5C", p.ratioText);
    assertEquals("4C", p.ratioFstCharge);
    assertEquals("8C", p.ratioFstDischarge);
    assertEquals("2C", BatteryQueries.buildChargeProfile(row("MYCAPACITY", "100", "MYCAPAUNIT", "mAh"), "RAM", 0.2).ratioText);
    assertNull(BatteryQueries.buildChargeProfile(null, "LiIon", 1).ratioStdCharge);
    assertTrue(BatteryQueries.buildChargeHtml(p, CELL, false).contains("8C"));
  }

  @Test
  void capacityAndCellTypeFromResultSet() throws Exception {
    // The first VALUES row casts its null literals and strings, because Derby needs a type for
    // each null; this makes every column varchar(9) for the later rows too.
    try(Connection db = DriverManager.getConnection("jdbc:derby:memory:rules;create=true")) {
      ResultSet rs = db.createStatement().executeQuery("select * from (values "
          + "(cast(null as varchar(9)), cast(null as varchar(9)), cast('1200' as varchar(9)), cast('mAh' as varchar(9)), "
          + "cast('' as varchar(9)), cast('LiIon' as varchar(9))), "
          + "('2', 'Ah', '1200', 'mAh', 'NiMH', 'LiIon'), "
          + "('2', '', cast(null as varchar(9)), 'Ah', '', '')) as T(MYCAPACITY, MYCAPAUNIT, BACAPACITY, BACAPAUNIT, MYCELLTYPE, BACELLTYPE)");
      // Row 1: MYCAPACITY is null, so 1200 mAh from the BA columns gives 1.2 Ah, and the empty
      // MYCELLTYPE yields to BACELLTYPE.
      rs.next();
      assertEquals(1.2, BatteryQueries.getCapacityAh(rs, "Ah"), 1e-9);
      assertEquals("LiIon", BatteryQueries.getResultCellType(rs));
      // Row 2: the row's own 2 Ah becomes 2000 mAh, and its own NiMH wins over LiIon.
      rs.next();
      assertEquals(2000.0, BatteryQueries.getCapacityAh(rs, "mAh"), 1e-9);
      assertEquals("NiMH", BatteryQueries.getResultCellType(rs));
      // Row 3: an empty MY unit with no BA capacity gives no capacity, and two empty cell types
      // give null.
      rs.next();
      assertNull(BatteryQueries.getCapacityAh(rs, "Ah"));
      assertNull(BatteryQueries.getResultCellType(rs));
    }
  }

  @Test
  void chargeCurve() {
    // A chemistry without a curve, such as lead, yields null.
    assertSame(ColorScheme.LI_FE_PO4, BatteryQueries.getChargeCurve("LiFePO4"));
    assertSame(ColorScheme.RAM, BatteryQueries.getChargeCurve("RAM"));
    assertNull(BatteryQueries.getChargeCurve("lead"));
  }
}
