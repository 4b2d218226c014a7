package com.ralnovik.instagramapi.services.exception;

import com.google.gson.JsonObject;

import app.api.challenge.Challenge;
import app.api.request.ApiClient;

/**
 * Instagram asks to verify the account (challenge_required). The challenge is read from the error
 * body; ApiRequestBase replaces it by the full challenge step when it can fetch it.
 */
public class InstagramIdentityVerificationException extends InstagramChallengeException {
    private transient Challenge challenge;

    public InstagramIdentityVerificationException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
        this.challenge = new Challenge();
        JsonObject json = parseBody(body);
        JsonObject c = json != null && json.has("challenge") && json.get("challenge").isJsonObject()
                ? json.getAsJsonObject("challenge") : null;
        if (c != null) {
            challenge.setApiPath(string(c, "api_path"));
            challenge.setChallengeContext(string(c, "challenge_context"));
        }
    }

    @Override
    public ChallengeType getChallengeType() {
        return "submit_phone".equals(challenge.getStepName())
                ? ChallengeType.SUBMIT_PHONE : ChallengeType.VERIFY_IDENTITY;
    }

    /** Never null: at least the api path from the error body. */
    public Challenge getChallenge() {
        return challenge;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }

    /** What ApiClient.resolveVerification takes: the challenge itself. */
    public Challenge getVerificationData() {
        return challenge;
    }

    /** Picks where the code is sent (0 SMS, 1 e-mail) on the client that met the challenge. */
    public void submitChoice(int choice) {
        Challenge next = getApiClient().resolveVerification(challenge, choice);
        if (next.getStepName() != null) {
            challenge.setStepName(next.getStepName());
        }
    }

    @Override
    public String getChallengeId() {
        return challenge.getUserId() + "/" + challenge.getChallengeKey();
    }

    @Override
    public int getOption() {
        try {
            return Integer.parseInt(challenge.getStepData().getChoice());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public String getChallengeObs() {
        return challenge.getSelectedOption();
    }
}
