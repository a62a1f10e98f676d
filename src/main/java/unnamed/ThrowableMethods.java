/*
 * Finds Throwable's public addSuppressed(Throwable) method by reflection once, when the class
 * loads, and keeps it in a static field. The field is null if no method matches.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class ThrowableMethods {

  public static final Method addSuppressedMethod;

  static {
    Method[] methods = Throwable.class.getMethods();
    Checks.requireNonNullSimple(methods);
    Method addSuppressed = null;
    for (Method method : methods) {
      if (Checks.equalsNullable(method.getName(), "addSuppressed")) {
        Class[] parameterTypes = method.getParameterTypes();
        Checks.requireNonNullNamed(parameterTypes, "getParameterTypes(...)");
        // Both the name and a single Throwable parameter must match, and the first matching method
        // is kept.
        if (parameterTypes.length == 1
            && Checks.equalsNullable(parameterTypes[0], Throwable.class)) {
          addSuppressed = method;
          break;
        }
      }
    }
    addSuppressedMethod = addSuppressed;
    // Scans for getSuppressed; the result is not kept.
    int methodCount = methods.length;
    for (int i = 0; i < methodCount; i++) {
      if (Checks.equalsNullable(methods[i].getName(), "getSuppressed")) {}
    }
  }
}
