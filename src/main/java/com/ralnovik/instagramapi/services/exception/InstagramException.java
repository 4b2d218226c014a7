/*
 * Turns a failed API response into a typed unchecked exception: fromResponse parses the body once,
 * picks a message, then tests status code, error_type, message text and flags in a fixed order,
 * and the first match wins. The package-private JSON helpers read the body leniently, returning
 * null or false instead of throwing, and the challenge subclasses reuse them in their
 * constructors. Each instance keeps only the message and the calling client; code, body and url go
 * to subclasses but are not stored here.
 */
package com.ralnovik.instagramapi.services.exception;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.api.request.ApiClient;

/**
 * Base of every error the Instagram API client reports. Unchecked: ApiRequestBase rethrows it from
 * methods without a throws clause.
 */
public class InstagramException extends RuntimeException {
    /**
     * Marked transient, so the client is left out if the exception is serialized.
     */
    private final transient ApiClient apiClient;

    public InstagramException(String message) {
        this(message, 0, null, null, null);
    }

    public InstagramException(String message, int code, String body, String url, ApiClient apiClient) {
        super(message);
        this.apiClient = apiClient;
    }

    /** The client that made the failed call; may be null. */
    public ApiClient getApiClient() {
        return apiClient;
    }

    /** Parses body as a JSON object; null when it is not one. */
    static JsonObject parseBody(String body) {
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String string(JsonObject json, String key) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = json.get(key);
        // Primitives come back as their text (true becomes "true", 42 becomes "42"); objects and
        // arrays come back as their JSON text.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject json, String key) {
        // Only a present primitive can count; a missing key, a null json or an object value gives
        // false.
        return json != null && json.has(key) && json.get(key).isJsonPrimitive() && json.get(key).getAsBoolean();
    }

    /** Maps a failed response to its exception class; url is the path under api/v1/. */
    public static InstagramException fromResponse(String body, int code, String url, ApiClient client) {
        JsonObject json = parseBody(body);
        String message = string(json, "message");
        String errorType = string(json, "error_type");
        if (message == null || message.isEmpty()) {
            // With no message, error_type stands in, else the first 200 characters of the raw
            // body, so body is expected to be non-null when neither field is present.
            message = errorType != null ? errorType : body.substring(0, Math.min(200, body.length()));
        }
        // type is never null below, so the equals checks need no guard; errorType keeps its null
        // for the fb/ test.
        String type = errorType == null ? "" : errorType;
        String lowerMessage = message.toLowerCase();

        // Order matters: 429 and every 5xx are decided by status alone, before anything in the
        // body is looked at.
        if (code == 429) {
            return new InstagramTooManyRequestsException(message, code, body, url, client);
        }
        if (code >= 500) {
            return new InstagramServerErrorException(message, code, body, url, client);
        }
        if (type.equals("two_factor_required") || bool(json, "two_factor_required")) {
            return new Instagram2FARequiredException(message, code, body, url, client);
        }
        if (type.equals("checkpoint_challenge_required") || type.equals("challenge_required")
                || type.equals("checkpoint_required") || "challenge_required".equals(message)
                || "checkpoint_required".equals(message)) {
            return new InstagramIdentityVerificationException(message, code, body, url, client);
        }
        if (type.equals("sms_code_validation_code_invalid") || type.equals("invalid_security_code")
                || type.equals("invalid_verification_code")) {
            return new InstagramWrongChallengeException(message, code, body, url, client);
        }
        if (type.equals("bad_password")) {
            return new InstagramWrongPasswordException(message, code, body, url, client);
        }
        if (type.equals("invalid_user")) {
            return new InstagramInvalidUsernameException(message, code, body, url, client);
        }
        if (type.equals("sentry_block")) {
            return new InstagramSentryBlockException(message, code, body, url, client);
        }
        // Any message mentioning "ip address", in any letter case, counts as an IP block.
        if (type.equals("ip_block") || lowerMessage.contains("ip address")) {
            return new InstagramIPBlockException(message, code, body, url, client);
        }
        if (type.equals("comments_disabled") || lowerMessage.contains("comments are disabled")
                || lowerMessage.contains("comments on this post have been limited")) {
            return new InstagramMediaCommentsDisabledException(message, code, body, url, client);
        }
        if (type.equals("facebook_login_error") || type.equals("fb_login_error")
                || (url.startsWith("fb/") && code == 400 && errorType == null)) {
            return new WeirdFacebookLoginException(message, code, body, url, client);
        }
        if ("login_required".equals(message) || type.equals("login_required")) {
            return new InstagramLoginRequiredException(message, code, body, url, client);
        }
        // Example: a 404, or a 400 whose message reads "Media not found", becomes
        // InstagramNotFoundException because this test comes before the 403 and 400 ones.
        if (code == 404 || lowerMessage.contains("not found")) {
            return new InstagramNotFoundException(message, code, body, url, client);
        }
        // A 403 lands here only when no earlier case matched; a 403 with error_type bad_password
        // stays a wrong-password error.
        if ("feedback_required".equals(message) || type.equals("feedback_required")
                || "consent_required".equals(message) || bool(json, "spam") || code == 403) {
            return new InstagramApiRejectedException(message, code, body, url, client);
        }
        if (code == 400) {
            return new InstagramBadRequestException(message, code, body, url, client);
        }
        // Anything left, such as a 401 with no known type, keeps the base class.
        return new InstagramException(message, code, body, url, client);
    }
}
