/*
 * Marks a refused comment; fromResponse also picks it when the message says comments are disabled
 * or limited, in any case.
 */
package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** The post's comments are disabled (error_type comments_disabled). */
public class InstagramMediaCommentsDisabledException extends InstagramException {
    public InstagramMediaCommentsDisabledException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
