/*
 * Starts a login page by action and turns its result into the current AccessToken and Profile.
 * Unlike the SDK, neither login method checks the kind of the permissions it is given, where the
 * SDK throws a FacebookException for publish permissions in a read login or read permissions in a
 * publish login.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Stand-in for the Facebook SDK's login (not the real SDK). The login page is an activity
 * started for result with the asked permissions (extra "permissions"). RESULT_OK with the user
 * (extras "id", "name", "first_name", "middle_name", "last_name") and the granted permissions
 * ("granted_permissions") signs that user in; RESULT_CANCELED is a cancel; anything else an error.
 */
public class LoginManager {
    private static final String LOGIN_ACTION = "com.facebook.LOGIN";
    private static final int REQUEST_CODE = 3001;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("id") == null) {
                    callback.onError(new FacebookException("Login failed"));
                } else {
                    ArrayList<String> granted = data.getStringArrayListExtra("granted_permissions");
                    AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra("id"),
                            granted != null ? new HashSet<>(granted) : new HashSet<String>()));
                    Profile.setCurrentProfile(new Profile(data.getStringExtra("id"), data.getStringExtra("first_name"),
                            data.getStringExtra("middle_name"), data.getStringExtra("last_name"), data.getStringExtra("name")));
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        Intent page = new Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(page, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
