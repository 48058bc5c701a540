package com.lf.commons.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** General helpers. */
public class CommonUtils {

  private CommonUtils() {
  }

  /**
   * Names the method that called the method calling getCaller, as "SimpleClass.method".
   *
   * @param qualified true gives the fully qualified class name ("com.x.SimpleClass.method")
   * @return the name, or "" when the stack is not that deep
   */
  public static String getCaller(boolean qualified) {
    // frame 0: getCaller, 1: the method calling it, 2: that method's caller
    List<StackWalker.StackFrame> frames = StackWalker.getInstance()
        .walk(s -> s.limit(3).collect(Collectors.toList()));
    if (frames.size() < 3) {
      return "";
    }
    StackWalker.StackFrame f = frames.get(2);
    String cls = f.getClassName();
    if (!qualified) {
      cls = cls.substring(cls.lastIndexOf('.') + 1);
    }
    return cls + "." + f.getMethodName();
  }

  /** A new array of the same component type as array, with element added at the end. */
  public static Object[] append(Object[] array, Object element) {
    Object[] result = Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }
}
