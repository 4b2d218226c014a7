package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** A Facebook-token login failed in a way Instagram does not explain. */
public class WeirdFacebookLoginException extends InstagramException {
    public WeirdFacebookLoginException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
