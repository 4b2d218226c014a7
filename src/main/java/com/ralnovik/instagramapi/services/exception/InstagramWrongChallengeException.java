package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** A challenge or two-factor code was wrong. Not an InstagramChallengeException: ChallengeDialog catches the two apart. */
public class InstagramWrongChallengeException extends InstagramException {
    public InstagramWrongChallengeException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }
}
