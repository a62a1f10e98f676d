/*
 * Wraps a Java Class as a ClassProvider when Kotlin reflection is absent; equality and hashing
 * follow the wrapped class, and toString adds a note that reflection is missing.
 */
package unnamed;

public final class ClassReference implements ClassProvider {

    public final Class jClass;

    public ClassReference(Class cls) {
        Checks.requireNonNullParam(cls, "jClass");
        this.jClass = cls;
    }

    @Override
    public final Class getJClass() {
        return this.jClass;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equal only to another ClassReference over an equal class; any other ClassProvider for
        // the same class compares unequal.
        return (obj instanceof ClassReference) && Checks.equalsNullable(this.jClass, ((ClassReference) obj).getJClass());
    }

    @Override
    public final int hashCode() {
        return this.jClass.hashCode();
    }

    @Override
    public final String toString() {
        return this.jClass.toString() + " (Kotlin reflection is not available)";
    }
}
