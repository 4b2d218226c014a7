/*
 * Gives rejected-username logins their own type so callers can catch them apart; it adds no state.
 */
package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** Login refused: error_type invalid_user. */
public class InstagramInvalidUsernameException extends InstagramException {
    public InstagramInvalidUsernameException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
