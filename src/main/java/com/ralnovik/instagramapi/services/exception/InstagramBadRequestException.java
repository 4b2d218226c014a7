package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** HTTP 400 without a more specific error type. */
public class InstagramBadRequestException extends InstagramException {
    public InstagramBadRequestException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
