package app.api.request;

import app.api.network.retry.RetryPolicy;

/** What a client signs in with: the session (credentials, device, cookies). */
public class RequestConfig {
    private final ApiClient.AuthPrint auth;

    private RequestConfig(ApiClient.AuthPrint auth) {
        this.auth = auth;
    }

    /** policies are not enforced by ApiClient. */
    public static RequestConfig create(ApiClient.AuthPrint auth, RetryPolicy[] policies) {
        if (auth == null) {
            throw new IllegalArgumentException("auth is required");
        }
        return new RequestConfig(auth);
    }

    /** The session itself, not a copy: the client updates it as it goes. */
    public ApiClient.AuthPrint getAuth() {
        return auth;
    }
}
