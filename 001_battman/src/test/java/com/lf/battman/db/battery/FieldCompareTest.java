package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Job 20: field-by-field comparisons. */
class FieldCompareTest {

  @Test
  void chargeProfileMatches() {
    ChargeProfile a = new ChargeProfile(2500.0, "1C", "0.5C", "1C", "0.2C", "2C");
    assertTrue(a.matches(new ChargeProfile(2500.0, "1C", "0.5C", "1C", "0.2C", "2C")));
    assertFalse(a.matches(new ChargeProfile(2500.0, "1C", "0.5C", "1C", "0.2C", "3C")));
    assertFalse(a.matches(new ChargeProfile(null, "1C", "0.5C", "1C", "0.2C", "2C")));
    assertFalse(a.matches(null));
  }

  @Test
  void seriesPercentSameAs() {
    SeriesPercent a = new SeriesPercent(1, 50, "s1", "s2");
    assertTrue(a.sameAs(new SeriesPercent(1, 50, "s1", "s2")));
    assertFalse(a.sameAs(new SeriesPercent(1, 51, "s1", "s2")));
    assertFalse(a.sameAs(new SeriesPercent(1, 50, "s1", null)));
  }

  @Test
  void locationInfoIsSameAs() {
    LocationInfo a = new LocationInfo("s", "d", Arrays.asList("A"), Arrays.asList(1, 2));
    assertTrue(a.isSameAs(new LocationInfo("s", "d", Arrays.asList("A"), Arrays.asList(1, 2))));
    assertFalse(a.isSameAs(new LocationInfo("s", "d", Arrays.asList("A"), Arrays.asList(2, 1))));
    assertFalse(a.isSameAs(new LocationInfo("s", "x", Arrays.asList("A"), Arrays.asList(1, 2))));
  }
}
