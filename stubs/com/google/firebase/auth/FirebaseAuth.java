// Stand-in for Firebase Authentication, which no registry serves: signs in with a custom token
// (a JWT whose payload holds the user's "uid") and keeps the signed-in user in memory.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        try {
            String[] parts = token.split("\\.");
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            currentUser = new FirebaseUser(JsonParser.parseString(payload).getAsJsonObject().get("uid").getAsString());
            return Tasks.forResult(new AuthResult() {
            });
        } catch (RuntimeException e) {
            return Tasks.forException(new IllegalArgumentException("invalid custom token", e));
        }
    }
}
