/*
 * Holds the fixed list of update-signing public keys as text. Accepting another key means adding
 * an entry.
 */
package unnamed;

import java.util.List;

public abstract class UpdateKeys {

    /**
     * The Ed25519 public keys that an update release's signature is checked against; one key, at
     * index 0.
     */
    public static final List ENTRIES = Checks.singletonList("ZqSPpsnPTWjlZJdRxsx6iUFuEKUqDS2zSqq251N4rtc");
}
