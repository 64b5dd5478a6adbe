// Stand-in for the Dropbox SDK Android sign-in session. No sign-in service is reached:
// startOAuth2Authentication approves the session at once, as if the user had signed in,
// and finishAuthentication then issues a local token.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {

    private boolean approved;
    private String accessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
    }

    public void startOAuth2Authentication(Context context) {
        approved = true;
    }

    public boolean authenticationSuccessful() {
        return approved;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (!approved) {
            throw new IllegalStateException("No authentication was started");
        }
        approved = false;
        accessToken = UUID.randomUUID().toString();
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public void setOAuth2AccessToken(String token) {
        accessToken = token;
    }

    @Override
    public boolean isLinked() {
        return accessToken != null && !accessToken.isEmpty();
    }
}
