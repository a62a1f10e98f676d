package unnamed;

/** Stand-in for a Play services lookup table; a TypedHolder constructor names it. */
public final class Table {
}
