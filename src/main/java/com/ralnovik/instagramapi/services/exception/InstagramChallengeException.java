package com.ralnovik.instagramapi.services.exception;

import app.api.request.ApiClient;

/** Base of the errors that ask the user to prove who they are before the session goes on. */
public abstract class InstagramChallengeException extends InstagramException {

    public enum ChallengeType {
        /** A code sent by SMS or e-mail (Instagram's checkpoint/challenge_required). */
        VERIFY_IDENTITY,
        /** Two-factor login: a code by SMS or from an authenticator app. */
        TWO_FA,
        /** The challenge asks to add a phone number to the account first. */
        SUBMIT_PHONE,
        /** The challenge can only be passed in the web page. */
        BROWSER_ONLY
    }

    protected InstagramChallengeException(String message) {
        super(message);
    }

    protected InstagramChallengeException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
    }

    public abstract ChallengeType getChallengeType();

    /** ApiClient.startChallenge's challengeId: "userId/key", or the two_factor_identifier. */
    public abstract String getChallengeId();

    /**
     * The option to pass with the code: the chosen verification choice (0 SMS, 1 e-mail) of an
     * identity challenge, or the verification method (1 SMS, 3 app) of a two-factor login.
     */
    public abstract int getOption();

    /** Where the code went, "channel:destination" (e.g. "SMS:+1 ***-**12"); null when unknown. */
    public abstract String getChallengeObs();
}
