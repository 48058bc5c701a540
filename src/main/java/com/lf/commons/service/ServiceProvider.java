package com.lf.commons.service;

/** Marks an object that a {@link ServiceRegistry} hands out by its type. */
public interface ServiceProvider {
}
