package com.ralnovik.instagramapi.services.exception;

import com.google.gson.JsonObject;

import app.api.request.ApiClient;

/**
 * Login needs a second factor (error_type two_factor_required). The code is sent with
 * ApiClient.startChallenge(auth, TWO_FA, getTwoFactorIdentifier(), code, "" + getOption()).
 */
public class Instagram2FARequiredException extends InstagramChallengeException {
    private String twoFactorIdentifier;
    private String obfuscatedPhoneNumber;
    private boolean smsEnabled;
    private boolean totpEnabled;
    private String username;

    public Instagram2FARequiredException(String message) {
        super(message);
    }

    public Instagram2FARequiredException(String message, int code, String body, String url, ApiClient client) {
        super(message, code, body, url, client);
        JsonObject json = parseBody(body);
        JsonObject info = json != null && json.has("two_factor_info") && json.get("two_factor_info").isJsonObject()
                ? json.getAsJsonObject("two_factor_info") : null;
        if (info != null) {
            twoFactorIdentifier = string(info, "two_factor_identifier");
            obfuscatedPhoneNumber = string(info, "obfuscated_phone_number");
            smsEnabled = bool(info, "sms_two_factor_on");
            totpEnabled = bool(info, "totp_two_factor_on");
            username = string(info, "username");
        }
    }

    @Override
    public ChallengeType getChallengeType() {
        return ChallengeType.TWO_FA;
    }

    public String getTwoFactorIdentifier() {
        return twoFactorIdentifier;
    }

    public String getObfuscatedPhoneNumber() {
        return obfuscatedPhoneNumber;
    }

    public boolean isSmsEnabled() {
        return smsEnabled;
    }

    public boolean isTotpEnabled() {
        return totpEnabled;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String getChallengeId() {
        return twoFactorIdentifier;
    }

    /** 1 = code by SMS, 3 = code from an authenticator app. */
    @Override
    public int getOption() {
        return totpEnabled && !smsEnabled ? 3 : 1;
    }

    @Override
    public String getChallengeObs() {
        return obfuscatedPhoneNumber == null ? null : "SMS:" + obfuscatedPhoneNumber;
    }
}
