package com.facebook;

import java.util.Set;

/**
 * Stand-in for the Facebook SDK (not the real SDK): a signed-in user's token, with the
 * permissions granted at the login page. It lasts 60 days.
 */
public class AccessToken {
    private static final long LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;
    private static AccessToken current;

    private final String userId;
    private final Set<String> permissions;
    private final long expires = System.currentTimeMillis() + LIFETIME_MILLIS;

    public AccessToken(String userId, Set<String> permissions) {
        this.userId = userId;
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
