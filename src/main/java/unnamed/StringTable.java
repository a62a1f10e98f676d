package unnamed;

import java.util.List;

public abstract class StringTable {

    /**
     * Holds a single fixed entry, so ENTRIES has exactly one element, at index 0.
     */
    public static final List ENTRIES = Checks.singletonList("ZqSPpsnPTWjlZJdRxsx6iUFuEKUqDS2zSqq251N4rtc");
}
