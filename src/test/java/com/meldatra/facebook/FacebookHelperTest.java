/*
 * Checks FacebookHelper end to end under Robolectric against FakeFacebook. Each test starts from a
 * fresh install and drives the helper as the engine would. It steps the login, permission and
 * dialog pages by hand through HostActivity and FakeFacebook, then reads both the helper's return
 * values and the callbacks that NativeSide records. Two call orders carry most tests. A login or
 * permission page must be run, answered and returned, in that order, which login() does. Graph
 * answers must be awaited, because they can arrive after the call returns, which await() does.
 */
package com.meldatra.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.facebook.Session;
import com.xis.android.HostActivity;
import com.xis.android.NativeSide;

import fakefacebook.FakeFacebook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
    /**
     * Built anew before each test; login and the permission tests run the activities it starts.
     */
    private HostActivity host;
    /**
     * The app's own id from resources, passed to every initialize call.
     */
    private String appId;

    @Before
    public void freshInstall() throws Exception {
        // Statics and records are cleared before the host starts, so that nothing from an earlier
        // test is active. The fake's token and scope sets are emptied so that no earlier token
        // passes its Graph check.
        restartApp();
        NativeSide.calls.clear();
        FakeFacebook.tokens.clear();
        FakeFacebook.granted.clear();
        // The profile has no last_name, which is why profileIsFilledThenCached expects two spaces
        // after "Ann"; is_silhouette true gives isDefaultPic true.
        FakeFacebook.profile = new JSONObject("{\"id\":\"7\",\"name\":\"Ann Lee\",\"first_name\":\"Ann\",\"gender\":\"female\","
                + "\"link\":\"l\",\"picture\":{\"data\":{\"url\":\"u\",\"is_silhouette\":true}}}");
        // The friends come as 9 then 8, the reverse of both id and name order, so
        // friendsComeInServerOrder can tell server order from any sorting.
        FakeFacebook.friends = new JSONArray("[{\"id\":\"9\",\"name\":\"B\",\"picture\":{\"data\":{\"url\":\"b\",\"is_silhouette\":false}}},"
                + "{\"id\":\"8\",\"name\":\"A\",\"picture\":{\"data\":{\"url\":\"a\",\"is_silhouette\":true}}}]");
        host = HostActivity.start();
        appId = host.getString(R.string.app_id);
    }

    // The process ends: the SDK's and the helper's statics go, the token cache stays.
    private static void restartApp() {
        // With activeSession and staticContext gone, the next initialize starts as in a new
        // process; the helper's profile and friends are dropped so they are not answered from
        // memory.
        ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
        ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
        ReflectionHelpers.setStaticField(FacebookHelper.class, "userProfile", null);
        ReflectionHelpers.setStaticField(FacebookHelper.class, "friendsInfo", null);
    }

    private String login(boolean accept) throws Exception {
        // Each step needs the one before. sessionLogin starts the login activity, runStarted runs
        // it so its dialog appears, answerDialog accepts or closes the page, and returnResult
        // passes the outcome through the host to FacebookHelper. The method returns whatever token
        // the helper then holds.
        FacebookHelper.initialize(appId);
        FacebookHelper.sessionLogin(0);
        host.runStarted();
        FakeFacebook.answerDialog(accept);
        host.returnResult();
        return FacebookHelper.getAccessToken();
    }

    private static Object[] await(String callback) throws InterruptedException {
        // Waits about ten seconds at most, then returns the latest arguments or null, so a missing
        // callback shows up as a NullPointerException where the caller indexes the result.
        HostActivity.waitFor(() -> NativeSide.last(callback) != null);
        return NativeSide.last(callback);
    }

    @Test
    public void initializeOnFreshInstallCreatesSession() {
        assertEquals(-1, FacebookHelper.getStatus());
        assertEquals(0, FacebookHelper.initialize(appId));
        assertEquals(0, FacebookHelper.getStatus());
    }

    @Test
    public void loginReportsIssuedToken() throws Exception {
        String token = login(true);
        // The token must be one the fake's login page issued, which ties it to this login rather
        // than to a cached session.
        assertTrue(FakeFacebook.tokens.contains(token));
        assertArrayEquals(new Object[] {3, null, token}, NativeSide.last("nativeStatusChanged"));
        assertEquals(3, FacebookHelper.getStatus());
    }

    @Test
    public void closedLoginPageReportsError() throws Exception {
        login(false);
        Object[] status = NativeSide.last("nativeStatusChanged");
        assertEquals(-1, status[0]);
        assertTrue((String) status[1], ((String) status[1]).contains("FacebookOperationCanceledException"));
        assertNull(status[2]);
    }

    @Test
    public void initializeReopensCachedToken() throws Exception {
        String token = login(true);
        // restartApp keeps the SDK's token cache, so initialize alone reopens the session and
        // reports the same token with status 3, without any login page.
        restartApp();
        NativeSide.calls.clear();
        assertEquals(0, FacebookHelper.initialize(appId));
        assertArrayEquals(new Object[] {3, null, token}, NativeSide.last("nativeStatusChanged"));
    }

    @Test
    public void logoutClearsCachedToken() throws Exception {
        login(true);
        FacebookHelper.sessionLogout();
        HostActivity.idle();
        assertEquals(6, FacebookHelper.getStatus());
        // Logout emptied the cache, so after a restart initialize reaches only status 0 again, as
        // on a fresh install.
        restartApp();
        FacebookHelper.initialize(appId);
        assertEquals(0, FacebookHelper.getStatus());
    }

    @Test
    public void nextUserAfterLogoutGetsOwnProfileAndFriends() throws Exception {
        login(true);
        FacebookHelper.obtainProfile();
        FacebookHelper.obtainFriends();
        await("nativeObtainProfile");
        await("nativeObtainFriends");
        FacebookHelper.sessionLogout();
        HostActivity.idle();
        FakeFacebook.profile.put("id", "70");
        FakeFacebook.friends = new JSONArray();
        // Cleared so that await cannot return the first user's callbacks.
        NativeSide.calls.clear();
        login(true);
        FacebookHelper.obtainProfile();
        FacebookHelper.obtainFriends();
        assertEquals("70", ((UserProfile) await("nativeObtainProfile")[2]).fid);
        assertEquals(0, ((FriendInfo[]) await("nativeObtainFriends")[2]).length);
    }

    @Test
    public void profileIsFilledThenCached() throws Exception {
        login(true);
        assertEquals(0, FacebookHelper.obtainProfile());
        Object[] answer = await("nativeObtainProfile");
        UserProfile p = (UserProfile) answer[2];
        assertEquals("7 Ann Lee Ann  female l u true", p.fid + " " + p.name + " " + p.firstName + " " + p.lastName
                + " " + p.gender + " " + p.link + " " + p.picUrl + " " + p.isDefaultPic);
        // With every token revoked, a Graph request would fail, so getting the same object back,
        // and at once without waiting, proves the second answer came from memory.
        FakeFacebook.tokens.clear();
        NativeSide.calls.clear();
        FacebookHelper.obtainProfile();
        assertSame(p, NativeSide.last("nativeObtainProfile")[2]);
    }

    @Test
    public void profileMissingFieldFailsAndIsAskedAgain() throws Exception {
        login(true);
        // Without gender the helper reports -1; once gender is back, a new request succeeds, so
        // the failed answer was not kept.
        FakeFacebook.profile.remove("gender");
        FacebookHelper.obtainProfile();
        assertEquals(-1, await("nativeObtainProfile")[0]);
        FakeFacebook.profile.put("gender", "female");
        NativeSide.calls.clear();
        FacebookHelper.obtainProfile();
        assertEquals(0, await("nativeObtainProfile")[0]);
    }

    @Test
    public void friendsComeInServerOrder() throws Exception {
        login(true);
        assertEquals(0, FacebookHelper.obtainFriends());
        FriendInfo[] friends = (FriendInfo[]) await("nativeObtainFriends")[2];
        assertEquals(2, friends.length);
        assertEquals("9 B b false", friends[0].fid + " " + friends[0].name + " " + friends[0].picUrl + " " + friends[0].isDefaultPic);
        assertEquals("8", friends[1].fid);
    }

    @Test
    public void graphErrorAnswersReportError() throws Exception {
        login(true);
        // Revoking all tokens makes the fake answer both requests with its invalid-token error,
        // and that message must reach the callbacks' error text.
        FakeFacebook.tokens.clear();
        FacebookHelper.obtainProfile();
        FacebookHelper.obtainFriends();
        for (String callback : new String[] {"nativeObtainProfile", "nativeObtainFriends"}) {
            Object[] answer = await(callback);
            assertEquals(-1, answer[0]);
            assertTrue((String) answer[1], ((String) answer[1]).contains("Invalid OAuth access token."));
            assertNull(answer[2]);
        }
    }

    @Test
    public void callsWithoutSessionReturnError() {
        // No initialize or login ran here, so every call returns -1 at once and no callback is
        // recorded.
        assertEquals(-1, FacebookHelper.obtainProfile());
        assertEquals(-1, FacebookHelper.obtainFriends());
        assertEquals(-1, FacebookHelper.inviteFriends("t", "m"));
        assertEquals(-1, FacebookHelper.sendToFriend("9", "t", "m"));
        assertEquals(-1, FacebookHelper.publishNewsfeed("n", "c", "d", "l", "p"));
        assertEquals(-1, FacebookHelper.requestPublishPermission());
        assertTrue(NativeSide.calls.isEmpty());
    }

    @Test
    public void dialogsSendAndPost() throws Exception {
        login(true);
        assertEquals(0, FacebookHelper.inviteFriends("t", "m"));
        // answerDialog returns the page URL, so the query the helper built can be read back:
        // invites filter to app_non_users, a send goes to the given friend id, and the feed
        // carries the five arguments by name.
        assertEquals("app_non_users", Uri.parse(FakeFacebook.answerDialog(true)).getQueryParameter("filters"));
        assertArrayEquals(new Object[] {0, null}, NativeSide.last("nativeInviteFriends"));
        assertEquals(0, FacebookHelper.sendToFriend("9", "t", "m"));
        assertEquals("9", Uri.parse(FakeFacebook.answerDialog(true)).getQueryParameter("to"));
        assertArrayEquals(new Object[] {0, null}, NativeSide.last("nativeSentToFriend"));
        assertEquals(0, FacebookHelper.publishNewsfeed("n", "c", "d", "http://l", "http://p"));
        Uri feed = Uri.parse(FakeFacebook.answerDialog(true));
        assertEquals("n c d http://l http://p", feed.getQueryParameter("name") + " " + feed.getQueryParameter("caption") + " "
                + feed.getQueryParameter("description") + " " + feed.getQueryParameter("link") + " " + feed.getQueryParameter("picture"));
        assertArrayEquals(new Object[] {0, null}, NativeSide.last("nativePublishNewsfeed"));
    }

    @Test
    public void closedDialogsReportError() throws Exception {
        login(true);
        FacebookHelper.inviteFriends("t", "m");
        FakeFacebook.answerDialog(false);
        assertArrayEquals(new Object[] {-1, "com.facebook.FacebookOperationCanceledException"}, NativeSide.last("nativeInviteFriends"));
        FacebookHelper.sendToFriend("9", "t", "m");
        FakeFacebook.answerDialog(false);
        assertArrayEquals(new Object[] {-1, "com.facebook.FacebookOperationCanceledException"}, NativeSide.last("nativeSentToFriend"));
        FacebookHelper.publishNewsfeed("n", "c", "d", "http://l", "http://p");
        FakeFacebook.answerDialog(false);
        // The feed callback carries "cancel", while the two request dialogs carry the SDK's cancel
        // exception name; the test pins both forms.
        assertArrayEquals(new Object[] {-1, "cancel"}, NativeSide.last("nativePublishNewsfeed"));
    }

    @Test
    public void publishPermissionIsGranted() throws Exception {
        String first = login(true);
        assertFalse(FacebookHelper.existsPermission("publish_actions"));
        assertEquals(0, FacebookHelper.requestPublishPermission());
        // The request code that runStarted returns shows which request the started activity
        // belongs to.
        assertEquals(FacebookHelper.PublishPermissionRequestCode, host.runStarted());
        FakeFacebook.answerDialog(true);
        host.returnResult();
        String token = FacebookHelper.getAccessToken();
        // A granted permission comes with a new token, reported through nativeStatusChanged as
        // well as through nativePublishPermission.
        assertNotEquals(first, token);
        assertArrayEquals(new Object[] {3, null, token}, NativeSide.last("nativeStatusChanged"));
        assertArrayEquals(new Object[] {0, null}, NativeSide.last("nativePublishPermission"));
        assertTrue(FacebookHelper.existsPermission("publish_actions"));
    }

    @Test
    public void otherPermissionIsGranted() throws Exception {
        String first = login(true);
        // requestPermission has no callback of its own; its outcome shows only through
        // nativeStatusChanged and existsPermission.
        FacebookHelper.requestPermission("user_birthday");
        assertEquals(FacebookHelper.OthersPermissionRequestCode, host.runStarted());
        FakeFacebook.answerDialog(true);
        host.returnResult();
        String token = FacebookHelper.getAccessToken();
        assertNotEquals(first, token);
        assertArrayEquals(new Object[] {3, null, token}, NativeSide.last("nativeStatusChanged"));
        assertTrue(FacebookHelper.existsPermission("user_birthday"));
    }

    @Test
    public void closedPermissionPagesReportError() throws Exception {
        login(true);
        FacebookHelper.requestPublishPermission();
        host.runStarted();
        FakeFacebook.answerDialog(false);
        host.returnResult();
        assertEquals(-1, NativeSide.last("nativePublishPermission")[0]);
        assertFalse(FacebookHelper.existsPermission("publish_actions"));
        // Cleared so that the -1 status read below comes from the second page only; a closed
        // publish page reports through nativePublishPermission, another permission through the
        // status.
        NativeSide.calls.clear();
        FacebookHelper.requestPermission("user_birthday");
        host.runStarted();
        FakeFacebook.answerDialog(false);
        host.returnResult();
        assertEquals(-1, NativeSide.last("nativeStatusChanged")[0]);
        assertFalse(FacebookHelper.existsPermission("user_birthday"));
    }
}
