/*
 * Holds the web address of a challenge that must be passed in a page, read from the error body or
 * defaulted, and reports it as both the page to open and the challenge id; option and destination
 * carry no meaning here.
 */
package com.ralnovik.instagramapi.services.exception;

import com.google.gson.JsonObject;

import app.api.request.ApiClient;

/** A challenge only the web page getChallengeUrl() can pass (WebChallengeDialog). */
public class InstagramBrowserOnlyChallengeException extends InstagramChallengeException {
    private String challengeUrl;

    /**
     * With this message-only form challengeUrl stays null, so getChallengeUrl and getChallengeId
     * return null.
     */
    public InstagramBrowserOnlyChallengeException(String message) {
        super(message);
    }

    public InstagramBrowserOnlyChallengeException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
        JsonObject json = parseBody(body);
        JsonObject c = json != null && json.has("challenge") && json.get("challenge").isJsonObject()
                ? json.getAsJsonObject("challenge") : null;
        challengeUrl = c != null ? string(c, "url") : string(json, "checkpoint_url");
        if (challengeUrl == null) {
            challengeUrl = "https://www.instagram.com/challenge/";
        } else if (challengeUrl.startsWith("/")) {
            challengeUrl = "https://www.instagram.com" + challengeUrl;
        }
    }

    public static InstagramBrowserOnlyChallengeException create(String body, int code, ApiClient client) {
        JsonObject json = parseBody(body);
        String message = string(json, "message");
        // The url is fixed to challenge/ here, whatever request actually failed.
        return new InstagramBrowserOnlyChallengeException(message == null ? "challenge_required" : message,
                code, body, "challenge/", client);
    }

    @Override
    public ChallengeType getChallengeType() {
        return ChallengeType.BROWSER_ONLY;
    }

    /** The web page that passes the challenge. */
    public String getChallengeUrl() {
        return challengeUrl;
    }

    @Override
    public String getChallengeId() {
        return challengeUrl;
    }

    @Override
    public int getOption() {
        return -1;
    }

    @Override
    public String getChallengeObs() {
        return null;
    }
}
