/*
 * Picked by fromResponse for every status of 500 or above, before the body's error type is read.
 */
package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** HTTP 5xx. */
public class InstagramServerErrorException extends InstagramException {
    public InstagramServerErrorException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
