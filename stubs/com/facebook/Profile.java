/*
 * Keeps the current profile only in a static field and adds each profile set to the users map,
 * while the SDK also persists the current profile so it survives an app restart.
 */
package com.facebook;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the Facebook SDK (not the real SDK): a signed-in user's profile. */
public class Profile {
    private static Profile current;
    // Every user who signed in through the stand-in, by id: its whole social graph.
    static final Map<String, Profile> users = new LinkedHashMap<>();

    private final String id;
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String name;

    public Profile(String id, String firstName, String middleName, String lastName, String name) {
        this.id = id;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
        if (profile != null) {
            users.put(profile.id, profile);
        }
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return pictureUri(id, width, height);
    }

    static Uri pictureUri(String userId, int width, int height) {
        return Uri.parse("https://graph.facebook.com").buildUpon().appendPath(userId).appendPath("picture")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height)).build();
    }
}
