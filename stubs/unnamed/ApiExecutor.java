package unnamed;

/** Stand-in for the Play services call that a request runs: it starts SMS user consent. */
public final class ApiExecutor {
    public final RetrieverClient client;

    public ApiExecutor(RetrieverClient client) {
        this.client = client;
    }
}
