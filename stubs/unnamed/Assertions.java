package unnamed;

/** Stand-in for Play services' precondition helper: fails on a null value. */
public final class Assertions {
    private Assertions() {
    }

    public static void check(Object value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
    }
}
