/*
 * Answers are built in memory from Profile.users rather than fetched over the network. Unlike the
 * Graph API, /me/friends lists every other signed-in user whether or not user_friends was granted.
 * A picture request is answered as JSON data without any redirect parameter.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK (not the real SDK): a graph request answered on the main thread
 * from the users who signed in through the stand-in. It knows GET /me, GET /me/friends,
 * GET /{id}/picture and POST /me/feed (with publish_actions); any other request, or one without
 * a valid token, answers an error.
 */
public class GraphRequest {
    private static int posts;

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "/me/friends", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject json = response.getJSONObject();
                callback.onCompleted(json != null ? json.optJSONArray("data") : null, response);
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response;
                try {
                    response = new GraphResponse(answer(), null);
                } catch (JSONException | RuntimeException e) {
                    response = new GraphResponse(null, e instanceof FacebookException ? (FacebookException) e
                            : new FacebookException(e.toString()));
                }
                callback.onCompleted(response);
            }
        });
    }

    private JSONObject answer() throws JSONException {
        if (accessToken == null || accessToken.isExpired()) {
            throw new FacebookException("An active access token must be used");
        }
        // A token whose id has no signed-in profile leaves me null, so a /me request hits a
        // NullPointerException and answers an error, where the Graph API would answer for that
        // token's user.
        Profile me = Profile.users.get(accessToken.getUserId());
        String[] path = graphPath.substring(1).split("/");
        String userId = path[0].equals("me") ? me.getId() : path[0];
        if (httpMethod == HttpMethod.GET && path.length == 1 && path[0].equals("me")) {
            return new JSONObject().put("id", me.getId()).put("name", me.getName())
                    .put("first_name", me.getFirstName()).put("last_name", me.getLastName());
        }
        if (httpMethod == HttpMethod.GET && path.length == 2 && path[0].equals("me") && path[1].equals("friends")) {
            JSONArray friends = new JSONArray();
            for (Profile user : Profile.users.values()) {
                if (!user.getId().equals(me.getId())) {
                    friends.put(new JSONObject().put("id", user.getId()).put("name", user.getName()));
                }
            }
            return new JSONObject().put("data", friends);
        }
        if (httpMethod == HttpMethod.GET && path.length == 2 && path[1].equals("picture")) {
            int width = Integer.parseInt(parameters.getString("width"));
            int height = Integer.parseInt(parameters.getString("height"));
            return new JSONObject().put("data", new JSONObject()
                    .put("url", Profile.pictureUri(userId, width, height).toString())
                    .put("width", width).put("height", height).put("is_silhouette", false));
        }
        if (httpMethod == HttpMethod.POST && graphPath.equals("/me/feed")) {
            if (!accessToken.getPermissions().contains("publish_actions")) {
                throw new FacebookException("publish_actions is required to post");
            }
            return new JSONObject().put("id", me.getId() + "_" + ++posts);
        }
        throw new FacebookException("Unsupported request: " + httpMethod + " " + graphPath);
    }
}
