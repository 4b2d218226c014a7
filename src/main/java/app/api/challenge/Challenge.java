/*
 * Holds one step of an identity challenge as the server reads it back, plus the path, key, context
 * and chosen option that the client sets afterwards. setApiPath is the one place that derives the
 * user id and key: when the path has the challenge/{id}/{key} shape, it overwrites both, so an
 * earlier setUserId or setChallengeKey is lost. getStepData creates an empty StepData on first
 * use, so callers can read its fields without a null check.
 */
package app.api.challenge;

import app.api.model.ApiResponse;

import java.io.Serializable;

/** One step of an identity challenge (challenge/{user_id}/{key}/); action "close" ends it. */
public class Challenge extends ApiResponse<Void> {
    private String stepName;
    private StepData stepData;
    private long userId;
    private String action;
    private String apiPath;
    private String challengeKey;
    private String challengeContext;
    private String selectedOption;

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    /** Never null. */
    public StepData getStepData() {
        if (stepData == null) {
            stepData = new StepData();
        }
        return stepData;
    }

    public String getAction() {
        return action;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getChallengeKey() {
        return challengeKey;
    }

    public void setChallengeKey(String challengeKey) {
        this.challengeKey = challengeKey;
    }

    public String getChallengeContext() {
        return challengeContext;
    }

    public void setChallengeContext(String challengeContext) {
        this.challengeContext = challengeContext;
    }

    /** "/challenge/{user_id}/{key}/" */
    public String getApiPath() {
        return apiPath;
    }

    /** Sets the path and, from it, the user id and key. */
    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
        if (apiPath == null) {
            return;
        }
        // Leading slashes are dropped, so "/challenge/5/abc/" and "challenge/5/abc" both split
        // into challenge, 5 and abc; the trailing slash adds no empty piece because split drops
        // trailing empty strings.
        String[] pieces = apiPath.replaceAll("^/+", "").split("/");
        // challenge/{user_id}/{key}
        if (pieces.length >= 3 && pieces[0].equals("challenge")) {
            try {
                // A non-numeric id leaves the previous userId untouched, but the key is still
                // taken from the third piece.
                this.userId = Long.parseLong(pieces[1]);
            } catch (NumberFormatException ignored) {
            }
            this.challengeKey = pieces[2];
        }
    }

    /** What the user picked, as "channel:destination" (e.g. "SMS:+1 ***-**12"). */
    public String getSelectedOption() {
        return selectedOption;
    }

    public void setSelectedOption(String selectedOption) {
        this.selectedOption = selectedOption;
    }

    /** The step's details: the choice and where codes can be sent. */
    public static class StepData implements Serializable {
        private String choice;
        private String phoneNumber;
        private String email;

        public String getChoice() {
            return choice;
        }

        public void setChoice(String choice) {
            this.choice = choice;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getEmail() {
            return email;
        }
    }
}
