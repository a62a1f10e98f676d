package unnamed;

/** Stand-in for a Play services task that has completed; it carries nothing here. */
public class CompletedTask {
}
