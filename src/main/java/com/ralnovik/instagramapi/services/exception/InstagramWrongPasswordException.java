/*
 * Gives bad_password login failures their own type to catch; it holds nothing beyond what the base
 * keeps.
 */
package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** Login refused: error_type bad_password. */
public class InstagramWrongPasswordException extends InstagramException {
    public InstagramWrongPasswordException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
