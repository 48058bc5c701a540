/*
 * Holds the fixed combo-box option arrays and hands each one out through a static getter that
 * returns a fresh clone, so a caller can change or sort its copy without touching the shared list.
 * The four key/text pairs (temperature units, row states, access levels and user types) keep equal
 * lengths of 2, 3, 3 and 1, so index i of a key array matches index i of its text array.
 */
package com.lf.battman.catalog;

/**
 * The option lists of the battery and device forms' combo boxes; where an option list has texts,
 * they pair with its keys by index.
 */
public class BatteryOptions {

  private static final String[] STANDARD_RATIOS = { "0.1C", "0.2C", "0.5C", "1C" };
  private static final String[] FIRST_RATIOS = { "0.05C", "0.5C", "1C", "2C", "3C", "4C", "5C", "8C", "10C" };
  private static final String[] CHARGE_MODES = { "Charge", "Discharge", "Cycle", "Refresh", "Storage", "Break-in" };

  // Chemistries, cell counts and sizes.
  private static final String[] FIRST_OPTIONS = { "LiIon", "LiFePO4", "LiHV", "NiMH", "NiCd", "NiZn", "Eneloop", "RAM" };
  private static final String[] SECOND_OPTIONS = { "1S", "2S", "3S", "4S", "5S", "6S" };
  /**
   * Every size here has a gram weight in DbDefaults.WEIGHT_BY_SIZE, for example AA maps to 27; a
   * size added here without an entry there finds no weight in that table.
   */
  private static final String[] THIRD_OPTIONS = { "AAA", "AA", "C", "D", "9V", "18650", "21700" };

  // Temperature units, row states, access levels and user types, with their texts.
  private static final String[] FOURTH_OPTIONS = { "C", "F" };
  /**
   * Changing or reordering a key in FOURTH_OPTIONS needs the same change here, since only the
   * shared index links "F" to "Fahrenheit".
   */
  private static final String[] FOURTH_TEXTS = { "Celsius", "Fahrenheit" };
  private static final String[] FIFTH_OPTIONS = { "A", "I", "D" };
  private static final String[] FIFTH_TEXTS = { "Active", "Inactive", "Deleted" };
  private static final String[] SIXTH_OPTIONS = { "ADMIN", "USER_RW", "USER_RO" };
  private static final String[] SIXTH_TEXTS = { "Administrator", "Read and write", "Read only" };
  private static final String[] SEVENTH_OPTIONS = { "APPLICATION_USER" };
  private static final String[] SEVENTH_TEXTS = { "Application user" };

  public static String[] getStandardRatios() {
    // clone gives a new array on each call; returning the field itself would let one caller's edit
    // change the list for every later form.
    return STANDARD_RATIOS.clone();
  }

  public static String[] getFirstRatios() {
    return FIRST_RATIOS.clone();
  }

  public static String[] getChargeModes() {
    return CHARGE_MODES.clone();
  }

  public static String[] getFirstOptions() {
    return FIRST_OPTIONS.clone();
  }

  public static String[] getSecondOptions() {
    return SECOND_OPTIONS.clone();
  }

  public static String[] getThirdOptions() {
    return THIRD_OPTIONS.clone();
  }

  public static String[] getFourthOptions() {
    return FOURTH_OPTIONS.clone();
  }

  public static String[] getFourthOptionTexts() {
    return FOURTH_TEXTS.clone();
  }

  public static String[] getFifthOptions() {
    return FIFTH_OPTIONS.clone();
  }

  public static String[] getFifthOptionTexts() {
    return FIFTH_TEXTS.clone();
  }

  public static String[] getSixthOptions() {
    return SIXTH_OPTIONS.clone();
  }

  public static String[] getSixthOptionTexts() {
    return SIXTH_TEXTS.clone();
  }

  public static String[] getSeventhOptions() {
    return SEVENTH_OPTIONS.clone();
  }

  public static String[] getSeventhOptionTexts() {
    return SEVENTH_TEXTS.clone();
  }
}
