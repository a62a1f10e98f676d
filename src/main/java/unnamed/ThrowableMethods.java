package unnamed;

import java.lang.reflect.Method;

public abstract class ThrowableMethods {

  /**
   * The public addSuppressed(Throwable) found by reflection, or null when the runtime has no such
   * method.
   */
  public static final Method addSuppressedMethod;

  static {
    Method[] methods = Throwable.class.getMethods();
    KotlinHelpers.checkNotNull(methods);
    Method addSuppressed = null;
    for (Method method : methods) {
      if (KotlinHelpers.areEqual(method.getName(), "addSuppressed")) {
        Class[] parameterTypes = method.getParameterTypes();
        KotlinHelpers.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
        // Only the overload taking exactly one Throwable parameter is accepted.
        if (parameterTypes.length == 1
            && KotlinHelpers.areEqual(parameterTypes[0], Throwable.class)) {
          addSuppressed = method;
          break;
        }
      }
    }
    addSuppressedMethod = addSuppressed;
    // Scans for getSuppressed; the result is not kept.
    int methodCount = methods.length;
    for (int i = 0; i < methodCount; i++) {
      if (KotlinHelpers.areEqual(methods[i].getName(), "getSuppressed")) {}
    }
  }
}
