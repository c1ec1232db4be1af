/*
 * Stand-in for Dropbox's sign-in, which can't be had here: startOAuth2Authentication stands for
 * the user approving the app on Dropbox's sign-in screen and leaves a finished sign-in with a new
 * token behind, to be taken in by finishAuthentication.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {

    private String accessToken;
    private String finishedSignInToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public void startOAuth2Authentication(Context context) {
        finishedSignInToken = UUID.randomUUID().toString();
    }

    public boolean authenticationSuccessful() {
        return finishedSignInToken != null;
    }

    public void finishAuthentication() {
        if (finishedSignInToken == null) {
            throw new IllegalStateException("No finished sign-in");
        }
        accessToken = finishedSignInToken;
        finishedSignInToken = null;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isLinked() {
        return accessToken != null;
    }
}
