package com.lf.commons.db;

/** The session held by a connection (the program's user session implements it). */
public interface DatabaseSession {
}
