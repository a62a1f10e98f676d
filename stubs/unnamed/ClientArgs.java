package unnamed;

/**
 * Stand-in for a Play services API type of the same role; Utils' client-builder methods name it
 * and nothing in the app implements it.
 */
public interface ClientArgs {
}
