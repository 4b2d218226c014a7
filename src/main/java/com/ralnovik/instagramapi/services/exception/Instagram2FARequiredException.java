/*
 * Reads the two_factor_info object of a failed login body into the identifier, the masked phone
 * number and which factors are on. It turns them into the challenge id, option and destination
 * that the code dialog passes back with the user's code.
 */
package com.ralnovik.instagramapi.services.exception;

import com.google.gson.JsonObject;

import app.api.request.ApiClient;

/** Login needs a second factor: the code goes to ApiClient.startChallenge(auth, TWO_FA, ...). */
public class Instagram2FARequiredException extends InstagramChallengeException {
    private String twoFactorIdentifier;
    private String obfuscatedPhoneNumber;
    private boolean smsEnabled;
    private boolean totpEnabled;

    public Instagram2FARequiredException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
        JsonObject json = parseBody(body);
        // A missing, unparsable or non-object two_factor_info leaves every field null or false, so
        // getChallengeId and getChallengeObs return null and getOption returns 1.
        JsonObject info = json != null && json.has("two_factor_info") && json.get("two_factor_info").isJsonObject()
                ? json.getAsJsonObject("two_factor_info") : null;
        if (info != null) {
            twoFactorIdentifier = string(info, "two_factor_identifier");
            obfuscatedPhoneNumber = string(info, "obfuscated_phone_number");
            smsEnabled = bool(info, "sms_two_factor_on");
            totpEnabled = bool(info, "totp_two_factor_on");
        }
    }

    @Override
    public ChallengeType getChallengeType() {
        return ChallengeType.TWO_FA;
    }

    @Override
    public String getChallengeId() {
        return twoFactorIdentifier;
    }

    /** 1 = code by SMS, 3 = code from an authenticator app. */
    @Override
    public int getOption() {
        // Example: totp on and sms off gives 3; both on, or neither, gives 1, so SMS wins whenever
        // it is enabled.
        return totpEnabled && !smsEnabled ? 3 : 1;
    }

    @Override
    public String getChallengeObs() {
        return obfuscatedPhoneNumber == null ? null : "SMS:" + obfuscatedPhoneNumber;
    }
}
