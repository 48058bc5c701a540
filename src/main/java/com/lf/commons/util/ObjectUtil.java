package com.lf.commons.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Objects;

/** Field-by-field comparison. */
public class ObjectUtil {

  private ObjectUtil() {
  }

  /**
   * True when a and b are both null, the same object, or of the same class with every non-static
   * field (declared in the class or its superclasses) equal; arrays are compared by content.
   */
  public static boolean valuesEqual(Object a, Object b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null || a.getClass() != b.getClass()) {
      return false;
    }
    try {
      for (Class<?> c = a.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
          if (Modifier.isStatic(f.getModifiers())) {
            continue;
          }
          f.setAccessible(true);
          Object va = f.get(a);
          Object vb = f.get(b);
          boolean same = va != null && va.getClass().isArray()
              ? vb != null && vb.getClass().isArray()
                  && Arrays.deepEquals(new Object[] {va}, new Object[] {vb})
              : Objects.equals(va, vb);
          if (!same) {
            return false;
          }
        }
      }
    } catch (IllegalAccessException ex) {
      return false;
    }
    return true;
  }
}
