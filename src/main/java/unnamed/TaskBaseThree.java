package unnamed;

/**
 * Adds no members; TextHelpers extends it.
 */
public abstract class TaskBaseThree extends TaskBaseTwo {
}
