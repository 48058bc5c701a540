/*
 * Checks that ChargeProfile.matches, SeriesPercent.sameAs and LocationInfo.isSameAs hold only when
 * every field is equal: one changed value, a null against a value, or a null argument each give
 * false.
 */
package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Field-by-field comparisons. */
class FieldCompareTest {

  @Test
  void equalOnlyWhenEveryFieldIs() {
    ChargeProfile cp = new ChargeProfile(2500.0, "1C", "0.5C", "1C", "0.2C", "2C");
    assertTrue(cp.matches(new ChargeProfile(2500.0, "1C", "0.5C", "1C", "0.2C", "2C")));
    assertFalse(cp.matches(new ChargeProfile(2500.0, "1C", "0.5C", "1C", "0.2C", "3C")));
    assertFalse(cp.matches(new ChargeProfile(null, "1C", "0.5C", "1C", "0.2C", "2C")));

    SeriesPercent sp = new SeriesPercent(1, 50, "s1", "s2");
    assertTrue(sp.sameAs(new SeriesPercent(1, 50, "s1", "s2")));
    assertFalse(sp.sameAs(new SeriesPercent(1, 51, "s1", "s2")));
    assertFalse(sp.sameAs(null));

    LocationInfo li = new LocationInfo("s", "d", Arrays.asList("A"), Arrays.asList(1, 2));
    assertTrue(li.isSameAs(new LocationInfo("s", "d", Arrays.asList("A"), Arrays.asList(1, 2))));
    // List order counts: 1, 2 and 2, 1 differ.
    assertFalse(li.isSameAs(new LocationInfo("s", "d", Arrays.asList("A"), Arrays.asList(2, 1))));
    assertFalse(li.isSameAs(new LocationInfo("s", null, Arrays.asList("A"), Arrays.asList(1, 2))));
  }
}
