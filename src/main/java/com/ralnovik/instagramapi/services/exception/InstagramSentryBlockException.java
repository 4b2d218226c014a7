/*
 * Gives sentry_block failures their own type to catch; it holds nothing beyond what the base
 * keeps.
 */
package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** Request blocked: error_type sentry_block. */
public class InstagramSentryBlockException extends InstagramException {
    public InstagramSentryBlockException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
