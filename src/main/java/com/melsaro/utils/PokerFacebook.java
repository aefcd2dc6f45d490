/*
 * Connects the game's script layer to the Facebook SDK. Each public method takes an integer
 * callback id, runs a login or Graph API request, and reports back through
 * Functions.callJsCallback with JSON text or a short status string. pokerOnActivityCreate must run
 * first, because it stores the activity, context and CallbackManager that the other methods read.
 * The host activity must forward its results to pokerOnActivityResult so that login callbacks
 * fire. The friend-list and posting calls check the current token for a permission; when it is
 * missing, they log in for it on the UI thread and then continue with the same request.
 */
package com.melsaro.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.ShareDialog;
import com.melsaro.PokerAppActivity;
import com.melsaro.tools.Functions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PokerFacebook {

    /**
     * Every login helper registers its callbacks on this shared manager. It stays null until
     * pokerOnActivityCreate runs.
     */
    private static CallbackManager callbackManager;
    private static ShareDialog shareDialog;

    /**
     * Used for running work on the UI thread and as the target of every script callback.
     */
    private static PokerAppActivity mainActivity;
    private static Context context;

    public static void pokerOnActivityCreate(Context theContext, PokerAppActivity theActivity) {
        context = theContext;
        mainActivity = theActivity;
        // Login callbacks are registered against this instance, so it must exist before any login
        // method runs.
        callbackManager = CallbackManager.Factory.create();
    }

    public static void pokerOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results so the callbacks registered through LoginManager receive the
        // login outcome. Calling this before pokerOnActivityCreate throws a NullPointerException.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the user's friends to the callback as JSON. Without user_friends, it first runs a
     * login that asks for that permission, and the login's success handler calls this method
     * again. The callback receives the response body, {"data": []} when the response has no JSON
     * body, or the plain string "failed".
     */
    public static void pokerGetGameFriendsList(final int avatarSize, final int callback) {
        if (!pokerIsPermissionGranted("user_friends")) {
            Log.d("Texas Holdem", "no user_friends permission");
            pokerLoginWithFriendsPermissionGame(avatarSize, callback);
            return;
        }
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            // The reply here is a plain word, not JSON, so the script side must handle both forms.
            Functions.callJsCallback(mainActivity, callback, "failed");
            return;
        }

        GraphRequest request = GraphRequest.newMyFriendsRequest(
            accessToken,
            new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray array, GraphResponse response) {
                    // The whole response body is sent rather than the parsed array, so the
                    // callback sees the Graph envelope with its "data" array.
                    JSONObject jsonObject = response.getJSONObject();
                    if (jsonObject != null) {
                        Functions.callJsCallback(mainActivity, callback, jsonObject.toString());
                    } else {
                    	  // This empty list keeps the reply parseable as JSON when the response
                    	  // has no body, for example on an error.
                    	  Functions.callJsCallback(mainActivity, callback, "{\"data\": []}");
                    }
                }
            }
        );

        Bundle parameters = new Bundle();
        // For avatarSize 100, this builds "picture.width(100).height(100),name", which requests a
        // square picture of that size next to each name.
        parameters.putString("fields", "picture.width(" + Integer.toString(avatarSize) + ").height(" + Integer.toString(avatarSize) + "),name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Follows the same flow as pokerGetGameFriendsList but reads the /me/invitable_friends path
     * with a plain Graph callback. It asks for the missing permission through
     * pokerLoginWithFriendsPermissionInvitable.
     */
    public static void pokerGetInvitableFriendsList(final int avatarSize, final int callback) {
        if (!pokerIsPermissionGranted("user_friends")) {
            Log.d("Texas Holdem", "no user_friends permission");
            pokerLoginWithFriendsPermissionInvitable(avatarSize, callback);
            return;
        }
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            Functions.callJsCallback(mainActivity, callback, "failed");
            return;
        }

        GraphRequest request = GraphRequest.newGraphPathRequest(
            accessToken,
            "/me/invitable_friends",
            new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    JSONObject jsonObject = response.getJSONObject();
                    if (jsonObject != null) {
                        Functions.callJsCallback(mainActivity, callback, jsonObject.toString());
                    } else {
                    	  Functions.callJsCallback(mainActivity, callback, "{\"data\": []}");
                    }
                }
            }
        );

        Bundle parameters = new Bundle();
        parameters.putString("fields", "picture.width(" + Integer.toString(avatarSize) + ").height(" + Integer.toString(avatarSize) + "),name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Registers login callbacks on the shared manager and then asks for the user_friends read
     * permission. Success leads back to pokerGetGameFriendsList, while cancel and error reply
     * "failed".
     */
    private static void pokerLoginWithFriendsPermissionGame(final int avatarSize, final int callback) {
        // The login UI is started from the UI thread, so the registration and the login both run
        // there.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult result) {
                            // A login can succeed while the user declines user_friends. Checking
                            // again prevents pokerGetGameFriendsList from starting another login
                            // in a loop.
                            if (pokerIsPermissionGranted("user_friends")) {
                                pokerGetGameFriendsList(avatarSize, callback);
                            } else {
                                Functions.callJsCallback(mainActivity, callback, "failed");
                            }
                        }

                        @Override
                        public void onCancel() {
                        	  Functions.callJsCallback(mainActivity, callback, "failed");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                        	  Functions.callJsCallback(mainActivity, callback, "failed");
                        }
                    });
                // The callback is registered before the login starts, so the result arriving
                // through pokerOnActivityResult finds it.
                LoginManager.getInstance().logInWithReadPermissions(mainActivity, Arrays.asList("user_friends"));
            }
        });
    }

    /**
     * Mirrors pokerLoginWithFriendsPermissionGame, but on success it continues with
     * pokerGetInvitableFriendsList.
     */
    private static void pokerLoginWithFriendsPermissionInvitable(final int avatarSize, final int callback) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult result) {
                            if (pokerIsPermissionGranted("user_friends")) {
                                pokerGetInvitableFriendsList(avatarSize, callback);
                            } else {
                                Functions.callJsCallback(mainActivity, callback, "failed");
                            }
                        }

                        @Override
                        public void onCancel() {
                        	Functions.callJsCallback(mainActivity, callback, "failed");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Functions.callJsCallback(mainActivity, callback, "failed");
                        }
                    });
                LoginManager.getInstance().logInWithReadPermissions(mainActivity, Arrays.asList("user_friends"));
            }
        });

    }


    /**
     * Hashes each signing certificate of this package, logs each Base64 digest, and returns the
     * last one. It returns "" when the package info or the digest algorithm is unavailable.
     * Base64.DEFAULT ends the string with a line break.
     */
    public static String pokerFacebookHash() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            String keyHash = "";
            for (Signature signature : info.signatures) {
                // In the standard Java providers, "SHA" names SHA-1.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("PokerFacebook KeyHash:", keyHash);
            }
            return keyHash;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }
    /**
     * Runs the profile lookup on the UI thread. If it throws, the stack trace is printed and no
     * reply reaches the callback.
     */
    public static void pokerGetCurrentData(final int callback) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pokerGetProfile(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // ===========================================================
    // Login， Logout ， Check
    // ===========================================================
    public static void pokerLogin(final int callback) {
        Log.i("Texas Holdem", "Enter facebookLogin  " + mainActivity);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Logging out first means the login below starts with no session instead of
                    // reusing the current token.
                    LoginManager.getInstance().logOut();
                    // On success, the profile is fetched so the callback receives the user's JSON.
                    // Cancel and error both send "{}", so the script side gets an empty object
                    // rather than no reply.
                    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult result) {
                            Log.i("Texas Holdem", "PokerFacebook pokerLogin success");
                            pokerGetProfile(callback);
                        }

                        @Override
                        public void onCancel() {
                            Log.i("Texas Holdem", "PokerFacebook pokerLogin cancel");
                            JSONObject userData = new JSONObject();
                            Functions.callJsCallback(mainActivity, callback, userData.toString());
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.i("Texas Holdem", "PokerFacebook pokerLogin error");
                            JSONObject userData = new JSONObject();
                            Functions.callJsCallback(mainActivity, callback, userData.toString());
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This call sits outside the try, so the login still starts if registering the
                // callback threw. It asks for public_profile and email, the permissions that
                // pokerGetProfile's field list reads from.
                LoginManager.getInstance().logInWithReadPermissions(mainActivity,
                        Arrays.asList("public_profile", "email"));

            }
        });

    }

    /**
     * Builds a JSON string of the profile's id and name parts. In org.json, putting a null value
     * removes the key, so an absent middle name leaves no "middleName" entry.
     */
    private static String pokerGetUserInfo(Profile profile) {
        JSONObject userData = new JSONObject();
        try {
            userData.put("id", profile.getId());
            userData.put("name", profile.getName());
            userData.put("firstName", profile.getFirstName());
            userData.put("lastName", profile.getLastName());
            userData.put("middleName", profile.getMiddleName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return userData.toString();
    }
    /**
     * Looks up the avatar in two steps. First a /me request runs; its handler then issues a
     * /{facebookId}/picture request, and the picture's "data" object is sent to the callback. The
     * id from /me is only read and logged, while the picture request uses facebookId.
     */
    public static void pokerGetFacebookAvatarUrl(final String facebookId, final int callback) {
        GraphRequest data_request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject jsonObject,
                            GraphResponse response) {
                        // Fallback result sent when the picture lookup fails
                        final JSONObject avatarData = new JSONObject();
                        try {

                            avatarData.put("height", 200);
                            avatarData.put("is_silhouette", false);
                            // The fallback URL is built from facebookId with type=large, and its
                            // size fields are set to the nominal value 200.
                            String url = "https://graph.facebook.com/"+facebookId+"/picture?type=large";
                            avatarData.put("url",url);
                            avatarData.put("width", 200);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (response == null ){
                            Log.i("Texas Holdem", "BonusSlotsFacebookGetUserId response == null");
                        }
                        if (response.getError() != null ){
                            Log.i("Texas Holdem", "BonusSlotsFacebookGetUserId response.getError"+response.getError());
                        }

                        JSONObject responseJsonObject = response.getJSONObject();
                        if (responseJsonObject == null ){
                            Log.i("Texas Holdem", "BonusSlotsFacebookGetUserId jsonObject == null");
                        }
                        String userId = null;
                        try {
                            // If the /me response has no usable "id", the exception thrown here
                            // lands in the catch below, which sends the fallback.
                            userId = responseJsonObject.getString("id");
                            Log.i("Texas Holdem", "BonusSlotsFacebook UserId "+userId);

                            Bundle bundle = new Bundle();
                            // redirect=false makes Graph return the picture's metadata as JSON
                            // instead of the image bytes, which is why a "data" object is read
                            // below.
                            bundle.putBoolean("redirect", false);
                            bundle.putString("height", "200");
                            bundle.putString("type", "normal");
                            bundle.putString("width", "200");
                            GraphRequest graphRequest = new GraphRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    "/" + facebookId + "/picture",
                                    bundle,
                                    HttpMethod.GET,
                                    new GraphRequest.Callback(){
                                        @Override
                                        public void onCompleted(GraphResponse response) {
                                            if (response == null ){
                                                Log.i("Texas Holdem", "BonusSlotsFacebook response == null");
                                            }
                                            if (response.getError() != null ){
                                                Log.i("Texas Holdem", "BonusSlotsFacebook response.getError"+response.getError());
                                            }

                                            JSONObject responseJsonObject = response.getJSONObject();
                                            if (responseJsonObject == null ){
                                                Log.i("Texas Holdem", "BonusSlotsFacebook responseJsonObject == null");
                                            }
                                            try {
                                                // The reply is the "data" object, which carries url,
                                                // width, height and is_silhouette. A missing object
                                                // or url drops into the catch, which sends the
                                                // fallback instead.
                                                JSONObject avatarJsonObject = responseJsonObject.getJSONObject("data");
                                                String avatarUrl = avatarJsonObject.getString("url");

                                                Functions.callJsCallback(mainActivity, callback, avatarJsonObject.toString());

                                                Log.i("Texas Holdem", "BonusSlotsFacebook 用户头像获取完毕 avatarUrl:"+avatarUrl);
                                            } catch (Exception e) {
                                                Functions.callJsCallback(mainActivity, callback, avatarData.toString());
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            graphRequest.executeAsync();
                        } catch (Exception e) {
                            Functions.callJsCallback(mainActivity, callback, avatarData.toString());
                            e.printStackTrace();
                        }
                    }
                }
        );
        data_request.executeAsync();
    }
    /**
     * Requests /me with the listed fields and sends the returned object. It sends "{}" when there
     * is no token or the response has no JSON object.
     */
    private static void pokerGetProfile(final int callback) {

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            JSONObject userData = new JSONObject();
            Functions.callJsCallback(mainActivity, callback, userData.toString());
            return;
        }



        GraphRequest data_request = GraphRequest.newMeRequest(
            accessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject json_object, GraphResponse response) {
                    Log.i("Texas Holdem", response.toString());
                    Functions.callJsCallback(mainActivity, callback, json_object != null ? json_object.toString() : new JSONObject().toString());
                }
            });

        Bundle permission_param = new Bundle();
        permission_param.putString("fields", "id, name, first_name, last_name, email, gender, birthday");
        data_request.setParameters(permission_param);
        data_request.executeAsync();
    }

    /**
     * Returns "" when no profile is cached; otherwise it returns the SDK-built picture URI for the
     * requested size.
     */
    public static String pokerGetProfilePicURI(int width, int height) {
        Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            return "";
        }
        return profile.getProfilePictureUri(width, height).toString();
    }

    /**
     * Any current token counts as logged in, even an expired one. pokerIsPermissionGranted, by
     * contrast, also rejects expired tokens.
     */
    public static boolean pokerIsLogin() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    // ===========================================================
    // Share
    // ===========================================================
    private static boolean pokerIsPermissionGranted(String permissionToCheck) {
        // Returns false when there is no token or it has expired. Otherwise the result is whether
        // the granted permission set contains the name.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            if (!accessToken.isExpired()) {
                Set<String> grantedPermissions = accessToken.getPermissions();
                return grantedPermissions.contains(permissionToCheck);
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Asks for publish_actions, then calls pokerShare on success, cancel and error alike.
     * pokerShare checks the permission again, so a declined or failed login ends with the reply
     * "0".
     */
    private static void pokerLoginWithPublishPermission(final Bundle params, final int callback) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult result) {
                            Log.i("Texas Holdem", "PokerFacebook pokerLogin with public_actions success");
                            pokerShare(params, callback);
                        }

                        @Override
                        public void onCancel() {
                            Log.i("Texas Holdem", "PokerFacebook pokerLogin with public_actions cancel");
                            pokerShare(params, callback);
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.i("Texas Holdem", "PokerFacebook pokerLogin with public_actions error");
                            pokerShare(params, callback);
                        }
                    });
                LoginManager.getInstance().logInWithPublishPermissions(mainActivity, Arrays.asList("publish_actions"));
            }
        });
    }

    /**
     * Posts params to /me/feed. It replies "1" on success and "0" when the permission is missing
     * or the response carries an error.
     */
    private static void pokerShare(Bundle params, final int callback) {
        if (!pokerIsPermissionGranted("publish_actions")) {
        	  Functions.callJsCallback(mainActivity, callback, "0");
            return;
        }

        Log.d("Texas Holdem", "call pokerShare");
        Log.d("Texas Holdem", params.toString());
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Log.d("Texas Holdem", accessToken.getPermissions().toString());
        GraphRequest request = new GraphRequest(
                accessToken,
                "/me/feed",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                    		// The whole response is logged before the success flag is worked out.
                    		Log.d("Texas Holdem", response.toString());
                        String result = "1";
                        if (response.getError() != null) {
                            result = "0";
                        }
                        Functions.callJsCallback(mainActivity, callback, result);
                    }
                });
        request.executeAsync();
    }

    /**
     * Copies the share fields from jsonParams into a Bundle, in order. Bad JSON or the first
     * missing key stops the copying without a report. For example, JSON without "title" posts only
     * link and message.
     */
    public static void pokerPost(String jsonParams, final int callback) {
        Log.d("Texas Holdem", "call pokerPost");
        Bundle params = new Bundle();
        try {
            JSONObject jsonData = new JSONObject(jsonParams);
            params.putString("link", jsonData.getString("link"));
            params.putString("message", jsonData.getString("message"));
            params.putString("title", jsonData.getString("title"));
            params.putString("description", jsonData.getString("description"));
            params.putString("caption", jsonData.getString("caption"));
            params.putString("picture", jsonData.getString("picture"));
        } catch (Exception e) {

        }

        // Without publish_actions, it logs in for the permission first, and that login's handlers
        // always go on to pokerShare.
        if (!pokerIsPermissionGranted("publish_actions")) {
            Log.d("Texas Holdem", "no permission");
            pokerLoginWithPublishPermission(params, callback);
        } else {
            Log.d("Texas Holdem", "pokerPost");
            pokerShare(params, callback);
        }
    }

    // ===========================================================
    // Logout
    // ===========================================================

    public static void pokerLogout(final int callback) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logging out clears the current token, so pokerIsLogin returns false afterwards.
                LoginManager.getInstance().logOut();
                Log.i("Texas Holdem", "PokerFacebook Logout");
            }
        });

    }
}
