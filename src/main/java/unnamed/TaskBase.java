package unnamed;

/**
 * Root of the TaskBaseOne, TaskBaseTwo, TaskBaseThree chain that TextHelpers extends; it adds no
 * members.
 */
public abstract class TaskBase {
}
