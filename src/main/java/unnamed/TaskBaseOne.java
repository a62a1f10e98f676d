package unnamed;

/**
 * Adds no members to TaskBase; TaskBaseTwo builds on it.
 */
public abstract class TaskBaseOne extends TaskBase {
}
