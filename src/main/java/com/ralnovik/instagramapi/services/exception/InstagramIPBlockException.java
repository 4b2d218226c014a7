package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** Request blocked for the network address (error_type ip_block). */
public class InstagramIPBlockException extends InstagramException {
    public InstagramIPBlockException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
