package unnamed;

/**
 * Adds no members; it sits between TaskBaseOne and TaskBaseThree.
 */
public abstract class TaskBaseTwo extends TaskBaseOne {
}
