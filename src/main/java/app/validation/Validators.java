package app.validation;

import app.api.model.ProfileData;
import app.core.util.text.StringUtils;

public final class Validators {

    private Validators() {
    }

    /**
     * True when the signed-in profile and the public user info describe the same account. With
     * strict set, a mismatch throws instead.
     */
    public static boolean validate(ProfileData profile, ProfileData userInfo, boolean strict) {
        boolean valid = profile != null && userInfo != null && profile.getUserId() == userInfo.getUserId()
                && profile.getUsername() != null && profile.getUsername().equals(userInfo.getUsername());
        if (!valid && strict) {
            throw new IllegalStateException("profile does not match user info");
        }
        return valid;
    }

    /**
     * A verification code is digits only.
     */
    public static boolean isValid(String code) {
        return StringUtils.isNumeric(code);
    }
}
