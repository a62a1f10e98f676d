package unnamed;

import java.util.concurrent.Executor;

/** Stand-in for the executor type that Play services task listeners run on. */
public interface TaskExecutor extends Executor {
}
