package com.lf.commons.docking.windows;

/** Creates the session object for a database connection. */
@FunctionalInterface
public interface SessionFactory {

  Object create(String title, Object use, String name, String desc, String desc2, boolean readOnly);
}
