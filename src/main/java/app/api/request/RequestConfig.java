package app.api.request;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.api.network.retry.RetryPolicy;

/** What a client signs in with: the session (credentials, device, cookies) and its policies. */
public class RequestConfig {
    private final ApiClient.AuthPrint auth;
    private final List<RetryPolicy> policies;

    private RequestConfig(ApiClient.AuthPrint auth, RetryPolicy[] policies) {
        this.auth = auth;
        this.policies = policies == null ? Collections.<RetryPolicy>emptyList()
                : Collections.unmodifiableList(Arrays.asList(policies.clone()));
    }

    public static RequestConfig create(ApiClient.AuthPrint auth, RetryPolicy[] policies) {
        if (auth == null) {
            throw new IllegalArgumentException("auth is required");
        }
        return new RequestConfig(auth, policies);
    }

    /** The session itself, not a copy: the client updates it as it goes. */
    public ApiClient.AuthPrint getAuth() {
        return auth;
    }

    public List<RetryPolicy> getPolicies() {
        return policies;
    }
}
