package com.lf.battman.core;

import java.awt.Color;
import java.util.function.Function;

/** Plot colours of the measurement types and the charge curves of the battery chemistries. */
public final class ColorScheme {

  public static final Color VOLTAGE_COLOR = new Color(0x1f77b4);
  public static final Color CURRENT_COLOR = new Color(0xd62728);
  public static final Color CCAP_COLOR = new Color(0x2ca02c);
  public static final Color DCAP_COLOR = new Color(0xff7f0e);
  public static final Color POWER_COLOR = new Color(0x9467bd);
  public static final Color ENERGY_COLOR = new Color(0x8c564b);
  public static final Color TEMP_COLOR = new Color(0xe377c2);
  public static final Color IR_COLOR = new Color(0x7f7f7f);

  /** Cell voltage (V) at a state of charge from 0 to 1, per chemistry. */
  public static final Function<Double, Double> LI_ION = curve(3.0, 4.2);
  public static final Function<Double, Double> LI_FE_PO4 = curve(2.5, 3.65);
  public static final Function<Double, Double> LI_HV = curve(3.0, 4.35);
  public static final Function<Double, Double> NI_MH = curve(1.0, 1.45);
  public static final Function<Double, Double> NI_CD = curve(1.0, 1.45);
  public static final Function<Double, Double> NI_ZN = curve(1.3, 1.9);
  public static final Function<Double, Double> ENELOOP = curve(1.0, 1.45);
  public static final Function<Double, Double> RAM = curve(1.0, 1.65);

  private ColorScheme() {
  }

  /** Linear from empty to full voltage, the state of charge clamped to 0..1. */
  private static Function<Double, Double> curve(double empty, double full) {
    return soc -> empty + (full - empty) * Math.max(0.0, Math.min(1.0, soc.doubleValue()));
  }
}
