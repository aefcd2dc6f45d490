/*
 * Robolectric tests call PokerFacebook's static entry points and check the JavaScript callback
 * script each one leaves behind. A flow that opens a login page is answered by taking the next
 * activity started for result and handing it an Intent built by user(). The main looper is then
 * idled so that posted graph answers run before lastScript() is read. Users signed in by earlier
 * login() calls in a test stay known to GraphRequest, and the friends tests rely on that.
 */
package com.melsaro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.facebook.AccessToken;
import com.melsaro.AppTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;

public class PokerFacebookTest extends AppTestBase {

    /**
     * Runs before every test so each one starts signed out; no assertion reads callback id 0.
     */
    @Before
    public void loggedOut() {
        PokerFacebook.pokerLogout(0);
    }

    @Test
    public void loginAnswersTheProfileOrEmptyWhenCanceled() throws Exception {
        // Login asks for public_profile and email. After the OK result, idling the main looper
        // lets the posted /me answer reach the callback, and its JSON comes from the extras that
        // user() set.
        PokerFacebook.pokerLogin(1);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(List.of("public_profile", "email"), page.intent.getStringArrayListExtra("permissions"));
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, user("10", "Dana Lee"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(jsCallback(1, "{\"id\":\"10\",\"name\":\"Dana Lee\",\"first_name\":\"Dana\",\"last_name\":\"Lee\"}"), lastScript());

        // A canceled login page answers {} rather than a profile.
        PokerFacebook.pokerLogin(2);
        answerLoginPage(Activity.RESULT_CANCELED, null);
        assertEquals(jsCallback(2, "{}"), lastScript());
    }

    @Test
    public void logoutEndsTheLogin() throws Exception {
        assertFalse(PokerFacebook.pokerIsLogin());
        login("11", "Eli Moss");
        assertTrue(PokerFacebook.pokerIsLogin());
        PokerFacebook.pokerLogout(3);
        assertFalse(PokerFacebook.pokerIsLogin());
    }

    @Test
    public void currentDataIsTheSignedInUserOrEmpty() throws Exception {
        // Before any login the callback answers {} at once, which is why no looper idle comes
        // before this assertion.
        PokerFacebook.pokerGetCurrentData(4);
        assertEquals(jsCallback(4, "{}"), lastScript());
        login("12", "Fay Nu");
        PokerFacebook.pokerGetCurrentData(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fay", new JSONObject(callbackText(5)).getString("first_name"));

        // User 99 never came through the login page, so GraphRequest has no profile to answer /me
        // from and the request errors. The callback still gets {}.
        AccessToken.setCurrentAccessToken(new AccessToken("99", Set.of()));
        PokerFacebook.pokerGetCurrentData(12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(jsCallback(12, "{}"), lastScript());
    }

    @Test
    public void gameFriendsAskForTheFriendsPermissionFirst() throws Exception {
        // Two users sign in so the second has someone to list. The friends call then opens a page
        // that asks for user_friends alone, because the login did not grant it.
        login("13", "Gus Oak");
        login("14", "Hal Pim");
        PokerFacebook.pokerGetGameFriendsList(50, 6);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(List.of("user_friends"), page.intent.getStringArrayListExtra("permissions"));
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, user("14", "Hal Pim", "user_friends"));
        shadowOf(Looper.getMainLooper()).idle();
        String friends = new JSONObject(callbackText(6)).getJSONArray("data").toString();
        // The list holds the other signed-in user but never the caller. Contains checks are used
        // because the order of users is not asserted.
        assertTrue(friends, friends.contains("{\"id\":\"13\",\"name\":\"Gus Oak\"}"));
        assertFalse(friends, friends.contains("\"14\""));

        // The page returns OK but does not grant user_friends, so the callback gets failed and no
        // second page is opened.
        login("15", "Ida Qu");
        PokerFacebook.pokerGetGameFriendsList(50, 13);
        answerLoginPage(Activity.RESULT_OK, user("15", "Ida Qu"));
        assertEquals(jsCallback(13, "failed"), lastScript());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void invitableFriendsAreEmptyWhenTheGraphGivesNothing() throws Exception {
        // user_friends is granted at login, so no page opens here. The expected text is compared
        // exactly, including the space after the colon.
        login("15", "Ida Qu", "user_friends");
        PokerFacebook.pokerGetInvitableFriendsList(50, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(jsCallback(7, "{\"data\": []}"), lastScript());

        // After logout the call first needs a login page, and granting it without user_friends
        // answers failed with no further page.
        PokerFacebook.pokerLogout(0);
        PokerFacebook.pokerGetInvitableFriendsList(50, 14);
        answerLoginPage(Activity.RESULT_OK, user("15", "Ida Qu"));
        assertEquals(jsCallback(14, "failed"), lastScript());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void postNeedsThePublishPermission() throws Exception {
        login("16", "Jo Ray");
        // The callback answers 0 when the publish_actions page is canceled and 1 once that
        // permission is granted.
        String post = "{\"link\":\"l\",\"message\":\"m\",\"title\":\"t\",\"description\":\"d\",\"caption\":\"c\",\"picture\":\"p\"}";
        PokerFacebook.pokerPost(post, 8);
        answerLoginPage(Activity.RESULT_CANCELED, null);
        assertEquals(jsCallback(8, "0"), lastScript());

        PokerFacebook.pokerPost(post, 9);
        answerLoginPage(Activity.RESULT_OK, user("16", "Jo Ray", "publish_actions"));
        assertEquals(jsCallback(9, "1"), lastScript());
    }

    @Test
    public void avatarUrlIsThePictureDataOrTheFallback() throws Exception {
        // With no one signed in the graph request has no token and fails, so the answer is the
        // fallback built from the id with type=large.
        PokerFacebook.pokerGetFacebookAvatarUrl("17", 10);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject fallback = new JSONObject(callbackText(10));
        assertEquals("https://graph.facebook.com/17/picture?type=large", fallback.getString("url"));

        login("17", "Kim Sol");
        // Once signed in, the answer is the graph's picture data, 200 by 200 to match the size in
        // the url.
        PokerFacebook.pokerGetFacebookAvatarUrl("17", 11);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject picture = new JSONObject(callbackText(11));
        assertEquals(200, picture.getInt("width"));
        assertEquals("https://graph.facebook.com/17/picture?width=200&height=200", picture.getString("url"));

        // Id 19 never signed in, yet the picture data still comes back. The request uses the
        // signed-in user's token and takes the id only from its path.
        PokerFacebook.pokerGetFacebookAvatarUrl("19", 15);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://graph.facebook.com/19/picture?width=200&height=200",
                new JSONObject(callbackText(15)).getString("url"));
    }

    @Test
    public void profilePictureUriIsTheUsersPictureOrEmptyBeforeLogin() throws Exception {
        // Before login the URI is the empty string, not the fallback that the avatar call uses.
        assertEquals("", PokerFacebook.pokerGetProfilePicURI(100, 100));
        login("18", "Lu Tam");
        assertEquals("https://graph.facebook.com/18/picture?width=100&height=100", PokerFacebook.pokerGetProfilePicURI(100, 100));
    }

    @Test
    public void keyHashIsTheSigningCertificatesSha1() throws Exception {
        // The package gets one signature over a small byte array, and the test computes the
        // expected hash the same way: Base64 of its SHA-1 digest. The newline is appended because
        // java.util's encoder adds none, while PokerFacebook's result ends in one.
        PackageInfo info = activity.getPackageManager().getPackageInfo("com.melsaro", 0);
        byte[] certificate = {1, 2, 3, 4};
        info.signatures = new Signature[]{new Signature(certificate)};
        shadowOf(activity.getPackageManager()).installPackage(info);
        String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
        assertEquals(expected + "\n", PokerFacebook.pokerFacebookHash());
    }

    /**
     * Signs in through a full login page round trip under callback id 0, granting only the listed
     * permissions.
     */
    private void login(String id, String name, String... permissions) throws Exception {
        PokerFacebook.pokerLogin(0);
        answerLoginPage(Activity.RESULT_OK, user(id, name, permissions));
    }

    /**
     * Answers the next pending page, so one must have been started; a null page fails at
     * page.intent. It then idles the main looper so the posted graph answers and callbacks run.
     */
    private void answerLoginPage(int resultCode, Intent answer) {
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(page.intent, resultCode, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the Intent a login page returns. The name needs at least two space-separated words,
     * since names[1] becomes last_name: "Dana Lee" gives first_name Dana and last_name Lee.
     */
    private static Intent user(String id, String name, String... permissions) {
        String[] names = name.split(" ");
        return new Intent().putExtra("id", id).putExtra("name", name).putExtra("first_name", names[0])
                .putExtra("last_name", names[1])
                .putStringArrayListExtra("granted_permissions", new ArrayList<>(Arrays.asList(permissions)));
    }

    /** The text that the last script handed to callJsCallback under callbackId. */
    private String callbackText(int callbackId) throws Exception {
        // For callJsCallback(5, "{\"first_name\":\"Fay\"}") the text between the prefix and the
        // final parenthesis is a quoted JSON string. Wrapping it as {"t": ...} lets JSONObject
        // unescape it. The cast fails if the argument was not a string.
        String script = lastScript();
        String prefix = "callJsCallback(" + callbackId + ", ";
        assertTrue(script, script.startsWith(prefix));
        return (String) new JSONObject("{\"t\":" + script.substring(prefix.length(), script.length() - 1) + "}").get("t");
    }
}
