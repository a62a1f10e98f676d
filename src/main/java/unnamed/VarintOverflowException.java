package unnamed;

import java.io.IOException;

/**
 * A variable-length integer that runs past nine bytes or ends in a zero byte.
 */
public final class VarintOverflowException extends IOException {
}
