/*
 * Captures a descriptive snapshot of one JDBC connection: the connection's class name, a display
 * name, the URL, an icon, an open flag, the call stack at capture and whether a pool currently
 * holds it. An instance is built either from a live Connection, which reads these values from the
 * connection and its driver info, or from explicit values, where only the URL and the pool flag
 * may be null. Setters let callers such as the connection pool update the stack trace and the pool
 * flag later.
 */
package com.lf.commons.db;

import com.lf.commons.core.Logger;
import com.lf.commons.g.d.StackTraces;
import com.lf.commons.ui.Icons;
import com.lf.commons.util.ObjectUtil;
import com.lf.commons.m.LogPrefix;

import java.beans.Beans;
import java.sql.Connection;

import javax.swing.ImageIcon;

public class ConnectionDef {

	protected String className = null;
	protected String name = null;
	protected String jdbcUrl = null;
	protected ImageIcon icon = null;
	protected boolean open = false;
	protected String[] stackTrace = null;
	/**
	 * Has three states: TRUE while a pool has handed the connection out, FALSE after it was
	 * released back, and null when nothing is known or the pool dropped it.
	 */
	protected Boolean poolRegistered = Boolean.valueOf(false);

	/** Only usable at design time */
	public ConnectionDef() throws InstantiationException {
		if (!Beans.isDesignTime())
			throw new InstantiationException("Do not use this constructor!");
	}

	public ConnectionDef(Connection conn, String jdbcUrl) {
		if (conn == null)
			throw new NullPointerException();

		DriverInfo info = ConnectionHelper.forConnection(conn);

		this.className = conn.getClass().getName();
		this.name = describe(conn);
		this.jdbcUrl = jdbcUrl;
		this.icon = info.getIcon();
		// Falls back to the default icon when the driver info supplies none.
		if (this.icon == null)
			this.icon = Icons.loadIcon(String.valueOf(Icons.defaultIconId));

		// If isClosed throws, the exception is swallowed and open keeps its default of false.
		try {
			this.open = !conn.isClosed();
		} catch (Exception ex) {
		}

		this.poolRegistered = null; // no info

		// Records the stack of the creating thread so debugPrint can later show where the
		// connection came from.
		this.stackTrace = StackTraces.toStrings(Thread.currentThread().getStackTrace());
	}

	public ConnectionDef(String className, String name, String jdbcUrl, ImageIcon icon,
			boolean open, String[] stackTrace, Boolean poolRegistered) {
		if (className == null)
			throw new NullPointerException();
		if (name == null)
			throw new NullPointerException();
		if (icon == null)
			throw new NullPointerException();
		if (stackTrace == null)
			throw new NullPointerException();

		this.className = className;
		this.name = name;
		this.jdbcUrl = jdbcUrl;
		this.icon = icon;
		this.open = open;
		this.stackTrace = stackTrace;
		this.poolRegistered = poolRegistered;
	}

	/**
	 * Joins the driver name with the connection's hash code in hex; a hashCode of 255 with driver
	 * name X gives X [ff].
	 */
	public static String describe(Connection conn) {
		DriverInfo info = ConnectionHelper.forConnection(conn);
		return info.getName() + " [" + Integer.toHexString(conn.hashCode())
				+ "]";
	}

	@Override
	public String toString() {
		return this.name;
	}

	public boolean isSameAs(ConnectionDef other) {
		return ObjectUtil.valuesEqual(this, other);
	}

	public String getClassName() {
		return this.className;
	}

	public String getName() {
		return this.name;
	}

	public String getJdbcUrl() {
		return this.jdbcUrl;
	}

	public ImageIcon getIcon() {
		return this.icon;
	}

	public boolean isOpen() {
		return this.open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public String[] getStackTrace() {
		return this.stackTrace;
	}

	public void setStackTrace(String[] stackTrace) {
		this.stackTrace = stackTrace;
	}

	public Boolean getPoolRegistered() {
		return this.poolRegistered;
	}

	public void setPoolRegistered(Boolean poolRegistered) {
		this.poolRegistered = poolRegistered;
	}

	/**
	 * Prints each field and the stack frames from index 1 onward, one per line; a null stackTrace
	 * throws before any field is appended, so only the caught message is printed and the exception
	 * is logged.
	 */
	public void debugPrint() {
		String info = "\n\n  ";
		try {
			// skip the first frame
			StringBuilder xstacktrace = new StringBuilder(0);
			for (int xline = 1; xline < this.stackTrace.length; xline++) {
				if (!xstacktrace.isEmpty())
					xstacktrace.append('\n');
				xstacktrace.append(this.stackTrace[xline]);
			}

			info += " type:           " + this.className + "\n  ";
			info += " name:           " + this.name + "\n  ";
			info += " jdbcurl:        " + this.jdbcUrl + "\n  ";
			info += " icon:           " + this.icon + "\n  ";
			info += " open:           " + this.open + "\n  ";
			info += " poolRegistered: " + this.poolRegistered + "\n  ";
			info += " stacktrace:     " + xstacktrace;

		} catch (Exception ex) {
			info += "\n  ConnectionDef.debugPrint: " + ex.getMessage();
			Logger.logException(ex);
		}
		System.out.println(LogPrefix.prefix(false) + info);
	}

}
