package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** HTTP 403 or feedback_required: the account's requests are being refused. */
public class InstagramApiRejectedException extends InstagramException {
    public InstagramApiRejectedException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
