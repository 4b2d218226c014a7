package app.api.model;

import java.io.Serializable;
import java.util.List;

import app.api.challenge.Challenge;

/** Answers of single calls that ApiClient reads before handing on what they carry. */
public final class Responses {
    private Responses() {
    }

    /** accounts/login/, accounts/two_factor_login/, and a passed challenge. */
    public static class LoginResponse extends ApiResponse<Void> {
        private ProfileData loggedInUser;

        public ProfileData getLoggedInUser() {
            return loggedInUser;
        }
    }

    /** A code sent to a challenge: either the signed-in user or the next step. */
    public static class ChallengeResult extends Challenge {
        private ProfileData loggedInUser;

        public ProfileData getLoggedInUser() {
            return loggedInUser;
        }
    }

    /** accounts/current_user/ and users/{id}/info/ */
    public static class UserResponse extends ApiResponse<Void> {
        private ProfileData user;

        public ProfileData getUser() {
            return user;
        }
    }

    /** media/configure/ and media/configure_to_story/ */
    public static class ConfigureResponse extends ApiResponse<Void> {
        private Media media;

        public Media getMedia() {
            return media;
        }
    }

    /** direct_v2/inbox/ and direct_v2/pending_inbox/ */
    public static class InboxResponse extends ApiResponse<Void> {
        private Inbox inbox;

        public Inbox getInbox() {
            return inbox;
        }
    }

    public static class Inbox implements Serializable {
        private List<DirectThread> threads;
        private boolean hasOlder;
        private String oldestCursor;

        public List<DirectThread> getThreads() {
            return threads;
        }

        public boolean isHasOlder() {
            return hasOlder;
        }

        public String getOldestCursor() {
            return oldestCursor;
        }
    }
}
