package unnamed;

/** Stand-in for a Play services payload type; a TypedHolder constructor names it. */
public final class Payload {
}
