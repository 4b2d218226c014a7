package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** The session is no longer signed in (message login_required). */
public class InstagramLoginRequiredException extends InstagramException {
    public InstagramLoginRequiredException(String message) {
        super(message);
    }

    public InstagramLoginRequiredException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
