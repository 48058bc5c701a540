/*
 * Pools JDBC connections keyed by URL: each URL maps to a list of opened connections, a shared
 * inUse list marks the ones handed out, and a records list holds a Record per created connection
 * with its last-use time and release strategy. getConnection reuses the first free connection for
 * the URL or opens a new one through the connector's factory or DriverManager, while
 * releaseConnection only clears the in-use mark and leaves the connection open for reuse.
 * Connections are closed by destroyRecord, reached from cleanupFor, cleanupUnused and releaseIdle,
 * or all at once by closeAll. Acquire, release and destroy mirror their effect into the pool flag
 * of the matching ConnectionRegistry entry.
 */
package com.lf.commons.db;

import com.lf.commons.core.Logger;
import com.lf.commons.g.d.StackTraces;
import com.lf.commons.m.PoolBase;
import com.lf.commons.m.PoolRegistry;
import com.lf.commons.m.Record;
import com.lf.commons.m.a.LimitPolicy;
import com.lf.commons.m.a.ReleaseStrategy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public class ConnectionPool extends PoolBase {

	private Connector connector;

	/**
	 * Maps each JDBC URL to a Vector of connections opened for it; a URL's Vector stays in the
	 * map, possibly empty, after its connections are destroyed.
	 */
	private final Hashtable connectionsByUrl = new Hashtable(0);

	/**
	 * Connections currently handed out; isInUse checks membership with contains, so by equals
	 * rather than identity.
	 */
	private final Vector inUse = new Vector(0);

	private final Vector records = new Vector(0);

	/**
	 * Constructor
	 * @param conn the connector used to open connections
	 */
	public ConnectionPool(Connector conn) {
		if (conn == null)
			throw new NullPointerException("Parameter connector is required");
		this.connector = conn;
		PoolRegistry.register(this);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Closes every connection in every URL list, including ones still handed out, then empties
		// the map.
		Enumeration enm = this.connectionsByUrl.keys();
		while (enm.hasMoreElements()) {
			String key = (String) enm.nextElement();
			Vector v = (Vector) this.connectionsByUrl.get(key);
			int c = v.size();
			for (int xi = 0; xi < c; xi++)
				ConnectionHelper.closeConnection((Connection) v.elementAt(xi));
			v.removeAllElements();
		}
		this.connectionsByUrl.clear();

		// In-use connections get their pool flag set to null because the pool stops tracking them.
		for (Connection c : (Vector<Connection>) this.inUse) {
			ConnectionDef xcdef = ConnectionRegistry.find(c);
			if (xcdef != null)
				xcdef.setPoolRegistered(null);
		}
		this.inUse.removeAllElements();

		this.records.removeAllElements();
	}

	public synchronized void closeAll() {
		try {
			// Reuses finalize for the teardown; any Throwable it raises is swallowed.
			this.finalize();
		} catch (Throwable ex) {
		}
	}
	
	@Override
	public String getPoolName() {
		return this.connector.getClass().getName();
	}

	@Override
	public synchronized Object acquire(Object for_) {
		// Turns non-string keys into strings, so a null key becomes the string null instead of
		// reaching the Hashtable, which rejects null keys.
		String url = (for_ instanceof String) ? (String) for_ : String
				.valueOf(for_);
		return getConnection(url);
	}

	public synchronized Connection getConnection(String jdbcUrl) {
		Vector v = (Vector) this.connectionsByUrl.get(jdbcUrl);
		// Creates an empty list for a URL seen for the first time, so getPooledConnection always
		// receives a list.
		if (v == null) {
			v = new Vector(0);
			this.connectionsByUrl.put(jdbcUrl, v);
		}

		return getPooledConnection(v, jdbcUrl);
	}

	private Connection getPooledConnection(Vector v, String jdbcUrl) {
		Connection ret = null;

		// check for waiting connection and unused
		synchronized (v) {
			final Object owner = null;
			final String type = Connection.class.getName();
			final Date now = new Date();
			int c = v.size();
			// Hands out the first connection in list order that is not in use: it is marked in
			// use, its registry entry gets the pool flag and the caller's stack, and its record
			// gets the current time.
			for (int xi = 0; xi < c; xi++) {
				Connection conn = (Connection) v.elementAt(xi);
				if (!isInUse(conn)) {
					this.inUse.addElement(conn);
					ConnectionDef xcdef = ConnectionRegistry.find(conn);
					if (xcdef != null) {
						xcdef.setPoolRegistered(Boolean.valueOf(true));
						xcdef.setStackTrace(StackTraces.toStrings(Thread.currentThread()
								.getStackTrace()));
					}
					Record rec = findRecord(conn);
					rec.lastUsed = now;

					String xdisp = this.connector.displayName(jdbcUrl);
					Logger.log(Level.CONFIG, "Re-used connection from pool " + xdisp + " [conn=" + conn + "]");

					return conn;
				}
			}

			// adding new connection if possible
			try {

				// With no free connection, a new one is opened; a failure is logged and null is
				// returned to the caller.
				Connection conn = null;

				// use factory instance
				if (this.connector != null
						&& this.connector.getFactory() != null) {
					conn = this.connector.getFactory()
							.create(this.connector, jdbcUrl);
				} else {
					// without factory
					conn = DriverManager.getConnection(jdbcUrl);
				}

				// Adds the new connection to the URL list, the in-use list and, through a new
				// Record, the records list, where cleanup and releaseIdle later find it.
				v.addElement(conn);
				this.inUse.addElement(conn);

				ConnectionDef xcdef = ConnectionRegistry.find(conn);
				if (xcdef != null) {
					xcdef.setPoolRegistered(Boolean.valueOf(true));
					xcdef.setStackTrace(StackTraces.toStrings(Thread.currentThread()
							.getStackTrace()));
				}

				Record rec = new Record(conn, owner, type, new LimitPolicy(2),
						now, 0, 0);
				this.records.addElement(rec);

				String xdisp = this.connector.displayName(jdbcUrl);
				Logger.log(Level.CONFIG, "Created new connection from pool " + xdisp + " [conn=" + conn + "]");
				ret = conn;

			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}

		return ret;
	}

	/**
	 * Compares by identity.
	 */
	public synchronized boolean containsConnection(Connection conn) {
		// Scans every URL list with == and stops at the first match, so an equal but distinct
		// connection is not found.
		boolean found = false;
		Enumeration enm = this.connectionsByUrl.keys();
		while (enm.hasMoreElements()) {
			String key = (String) enm.nextElement();
			Vector v = (Vector) this.connectionsByUrl.get(key);
			int c = v.size();
			for (int xi = 0; xi < c; xi++) {
				Connection xconn = (Connection) v.elementAt(xi);
				if (xconn == conn) {
					found = true;
					break;
				}
			}
			if (found)
				break;
		}
		return found;
	}

	public synchronized boolean releaseConnection(Connection conn, String jdbcUrl) {
		// A connection not marked in use, including one never pooled here, counts as released;
		// otherwise only the mark is removed, and false comes back only when an exception is
		// logged.
		if (!isInUse(conn))
			return true; // not known
		boolean ret = false;
		try {
			this.inUse.removeElement(conn);
			ConnectionDef xcdef = ConnectionRegistry.find(conn);
			if (xcdef != null)
				xcdef.setPoolRegistered(Boolean.valueOf(false));

			String xdisp = this.connector.displayName(jdbcUrl);
			Logger.log(Level.CONFIG, "Released connection from pool " + xdisp + " [conn=" + conn + "]");
			
			ret = true;
		} catch (Exception ex) {
			Logger.logException(ex);
		}
		return ret;
	}

	public boolean isInUse(Connection conn) {
		// Uses equals through Vector.contains, unlike the identity scans elsewhere in the pool.
		return this.inUse.contains(conn);
	}

	@Override
	public synchronized boolean isAcquirable(Object for_) {
		// Reports any key as acquirable; no size limit is checked.
		return true;
	}

	@Override
	public synchronized void cleanupFor(Object for_) {
		String url = (for_ instanceof String) ? (String) for_ : String
				.valueOf(for_);
		Vector v = (Vector) this.connectionsByUrl.get(url);
		if (v != null) {
			// Gathers the idle connections of this URL first because destroyRecord removes from
			// the list being iterated, which would make the enhanced for loop throw
			// ConcurrentModificationException.
			Vector toDestroy = new Vector(0);
			for (Connection conn : (Vector<Connection>) v) {
				if (isInUse(conn))
					continue;
				Record rec = findRecord(conn);
				if (rec != null)
					toDestroy.addElement(rec);
			}
			for (Record rec : (Vector<Record>) toDestroy)
				destroyRecord(rec);
			toDestroy.removeAllElements();
		}
	}

	@Override
	public synchronized void cleanupUnused() {
		// Collects records before destroying them, since destroyRecord removes from records while
		// the loop iterates it.
		Vector v = new Vector(0);
		for (Record xrec : (Vector<Record>) this.records) {
			Connection conn = (Connection) xrec.object;
			if (conn == null)
				continue;
			if (isInUse(conn))
				continue;
			if (xrec.releaseStrategy == null)
				continue;
			if (xrec.releaseStrategy instanceof ReleaseStrategy)
				continue;
			v.addElement(xrec);
		}
		for (Record xrec : (Vector<Record>) v)
			this.destroyRecord(xrec);
		v.removeAllElements();
	}

	@Override
	public synchronized void releaseIdle() {
		// Uses an index loop because destroying removes the record: with records [A,B,C],
		// destroying B at index 1 shifts C to index 1, and xi-- makes the next pass check C; if
		// destroying fails the record stays and the index simply advances.
		for (int xi = 0; xi < this.records.size(); xi++) {
			Record rec = (Record) this.records.elementAt(xi);
			Connection conn = (Connection) rec.object;
			if (conn == null)
				continue;
			if (isInUse(conn))
				continue;

			if (rec.releaseStrategy == null)
				continue;

			// Only idle records whose strategy agrees are destroyed.
			if (rec.releaseStrategy.shouldRelease(rec)) {

				String xobject = (rec.object != null) ? rec.object.getClass().getName() : "?";
				String xstrategy = (rec.releaseStrategy != null) ? rec.releaseStrategy.toString() : "?";
				Logger.log(Level.CONFIG, "Released object " + xobject + " (strategy " + xstrategy + ") [conn=" + conn + "]");

				boolean done = destroyRecord(rec);
				if (done)
					xi--;
			}
		}
	}

	@Override
	public synchronized void returnObject(Object object) {
		// nothing to do
	}

	/**
	 * Closes the connection first, then removes it from its URL list, the in-use list and records
	 * and sets its registry flag to null. Any exception is logged and yields false, leaving the
	 * later removal steps undone; a connection found in no URL list gives a null URL, whose
	 * Hashtable lookup throws.
	 */
	private boolean destroyRecord(Record rec) {
		boolean ret = false;
		try {
			Connection conn = (Connection) rec.object;
			ConnectionHelper.closeConnection(conn);
			String url = findUrl(conn);

			String xdisp = this.connector.displayName(url);
			Logger.log(Level.CONFIG, "Cleanup for connection from pool " + xdisp + " [conn=" + conn + "]");

			Vector v = (Vector) this.connectionsByUrl.get(url);
			v.remove(conn);
			
			this.inUse.removeElement(conn);
			this.records.remove(rec);
			ConnectionDef xcdef = ConnectionRegistry.find(conn);
			if (xcdef != null)
				xcdef.setPoolRegistered(null);

			ret = true;
		} catch (Exception ex) {
			Logger.logException(ex);
		}
		return ret;
	}

	/**
	 * Returns the URL key whose list holds this exact connection, or null.
	 */
	private String findUrl(Connection conn) {
		String ret = null;
		Enumeration enm = this.connectionsByUrl.keys();
		while (enm.hasMoreElements()) {
			String key = (String) enm.nextElement();
			Vector v = (Vector) this.connectionsByUrl.get(key);
			int c = v.size();
			for (int xi = 0; xi < c; xi++) {
				Connection xconn = (Connection) v.elementAt(xi);
				if (xconn == conn) {
					ret = key;
					break;
				}
			}
			if (ret != null)
				break;
		}
		return ret;
	}

	/**
	 * Matches Record.object by identity; returns null when the connection has no record.
	 */
	private Record findRecord(Connection conn) {
		Record ret = null;
		for (Record rec : (Vector<Record>) this.records) {
			if (rec.object == conn) {
				ret = rec;
				break;
			}
		}
		return ret;
	}

	@Override
    public synchronized Record[] getRecords() {
		// Returns a snapshot array, so callers can iterate it while the pool changes.
		return (Record[]) this.records.toArray(new Record[0]);
	}
    
    public int countConnections() {
        // Counts connections across all URL lists, idle or in use.
        return this.connectionsByUrl.values().stream().mapToInt(v -> ((Vector) v).size()).sum();
    }
    
    public int countFree() {
    	// The AtomicInteger serves as a mutable counter the lambdas can update, since they cannot
    	// assign a local variable.
    	AtomicInteger free = new AtomicInteger(0);
    	this.connectionsByUrl.values().forEach(v -> {
    		((Vector) v).forEach(conn -> {
    			if (!isInUse((Connection)conn)) free.incrementAndGet();
    		});
    	});
        return free.get();
    }
     	
}
