package com.lf.commons.service;

/** Gives the registered providers of a type. */
public interface ServiceRegistry {

  /** Returns the providers that are instances of type, in registration order (never null). */
  ServiceProvider[] getProviders(Class type);
}
