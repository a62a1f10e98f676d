/*
 * Mutable request settings. build checks that executor is set and returns a new RequestBuilder
 * that holds this builder as its executor, with the same apis and featureId.
 */
package unnamed;

public final class RequestBuilder {
    public NamedVersion[] apis;
    public Object executor;
    public int featureId;
    public boolean requiresAuth;

    public RequestBuilder build() {
        if (this.executor == null) {
            throw new IllegalArgumentException("execute parameter required");
        }
        NamedVersion[] consentApis = this.apis;
        boolean auth = this.requiresAuth;
        int i = this.featureId;
        // Auth is kept only when apis is non-null; for example, requiresAuth true with null apis
        // builds false.
        if (consentApis == null || !auth) {
            auth = false;
        }
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.executor = this;
        requestBuilder.apis = consentApis;
        requestBuilder.requiresAuth = auth;
        requestBuilder.featureId = i;
        return requestBuilder;
    }
}
