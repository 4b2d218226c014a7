/*
 * Picked by fromResponse for status 429 before anything in the body is read; it adds no state.
 */
package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** HTTP 429: rate limited. */
public class InstagramTooManyRequestsException extends InstagramException {
    public InstagramTooManyRequestsException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
