package com.lf.commons.docking.windows;

/** Creates the session object for a database connection. */
@FunctionalInterface
public interface SessionFactory {

  Object create(String title, Object connection, String name, String desc, String userName, boolean readOnly);
}
