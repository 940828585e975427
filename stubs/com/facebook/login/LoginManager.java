/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook login is a sign-in service that can't be
 * had here). Logging in starts the Facebook app for a result (action ACTION_LOGIN); the app
 * answers RESULT_OK with the token in the EXTRA_ACCESS_TOKEN extra, or RESULT_CANCELED, and the
 * answer reaches the registered callback through CallbackManager.onActivityResult.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public final class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final int REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();
    private AccessToken mCurrentToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        mCurrentToken = null;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.setHandler(new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode != REQUEST_CODE) return false;
                String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (token == null || token.isEmpty()) {
                    callback.onError(new FacebookException("No access token"));
                } else {
                    mCurrentToken = new AccessToken(token);
                    callback.onSuccess(new LoginResult(mCurrentToken));
                }
                return true;
            }
        });
    }
}
