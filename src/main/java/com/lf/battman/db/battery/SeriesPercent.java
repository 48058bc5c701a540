/*
 * Mutable holder of an id, a percent and a from/to series pair, with a readable toString.
 */
package com.lf.battman.db.battery;

public class SeriesPercent {

	public int myId = 0;
	public int percent = 0;
	public String fromSeries = null;
	public String toSeries = null;
	
	public SeriesPercent() {
	}

	public SeriesPercent(int myId, int percent, String fromSeries, String toSeries) {
		this.myId = myId;
		this.percent = percent;
		this.fromSeries = fromSeries;
		this.toSeries = toSeries;
	}
	
	@Override
	public String toString() {
		return "myid="+this.myId+", percent="+this.percent+", fromSeries="+this.fromSeries+", toSeries="+this.toSeries;
	}
	
	/**
	 * Equality is decided by ObjectUtil.valuesEqual on both objects, not by equals.
	 */
	public boolean sameAs(SeriesPercent other) {
		return com.lf.commons.util.ObjectUtil.valuesEqual(this, other);
	}
}
