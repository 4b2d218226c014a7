package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** HTTP 404, or a 'not found' message (e.g. a deleted post). */
public class InstagramNotFoundException extends InstagramException {
    public InstagramNotFoundException(String message) {
        super(message);
    }

    public InstagramNotFoundException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
