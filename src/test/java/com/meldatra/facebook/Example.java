/*
 * Runs the bridge once for a single fake user and prints what each call returns at once, followed
 * by the callbacks that NativeSide prints as they arrive. FakeFacebook's data is set first, then
 * the host activity starts, and login, profile, friends, the three dialogs, the permission
 * requests and logout follow in that order. Login and each permission request need three steps in
 * order: run the started activity, answer the dialog shown in it, then hand its result back to the
 * host. Plain dialogs need only the answer.
 */
package com.meldatra.facebook;

import com.xis.android.HostActivity;
import com.xis.android.NativeSide;

import fakefacebook.FakeFacebook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the engine's part, calling the bridge as a game would, and prints each native callback as
 * it arrives. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Set before any call so that every callback is printed as it is recorded, between the
        // lines printed below.
        NativeSide.print = true;
        // FakeFacebook serves whatever these statics hold when a Graph request comes, so they are
        // set before login; is_silhouette false here prints no "(default)" mark, while the
        // friend's true prints one.
        FakeFacebook.profile = new JSONObject("{\"id\":\"1001\",\"name\":\"Ada Byron\",\"first_name\":\"Ada\",\"last_name\":\"Byron\","
                + "\"gender\":\"female\",\"link\":\"https://example.com/ada\","
                + "\"picture\":{\"data\":{\"url\":\"https://example.com/ada.png\",\"is_silhouette\":false}}}");
        FakeFacebook.friends = new JSONArray("[{\"id\":\"1002\",\"name\":\"Charles Babbage\","
                + "\"picture\":{\"data\":{\"url\":\"https://example.com/cb.png\",\"is_silhouette\":true}}}]");
        HostActivity host = HostActivity.start();

        System.out.println("initialize: " + FacebookHelper.initialize(host.getString(R.string.app_id)) + ", status " + FacebookHelper.getStatus());
        System.out.println("sessionLogin: " + FacebookHelper.sessionLogin(0));
        host.runStarted();
        FakeFacebook.answerDialog(true);
        host.returnResult();
        System.out.println("status " + FacebookHelper.getStatus() + ", token " + FacebookHelper.getAccessToken());

        System.out.println("obtainProfile: " + FacebookHelper.obtainProfile());
        // The first answer needs a Graph request and can arrive after obtainProfile returns; if
        // none comes within about ten seconds, waitFor returns quietly and the indexing below
        // throws on null.
        HostActivity.waitFor(() -> NativeSide.last("nativeObtainProfile") != null);
        UserProfile p = (UserProfile) NativeSide.last("nativeObtainProfile")[2];
        System.out.println("profile: " + p.fid + ", " + p.name + ", " + p.firstName + " " + p.lastName + ", " + p.gender
                + ", " + p.link + ", " + p.picUrl + (p.isDefaultPic ? " (default)" : ""));
        System.out.println("obtainFriends: " + FacebookHelper.obtainFriends());
        HostActivity.waitFor(() -> NativeSide.last("nativeObtainFriends") != null);
        FriendInfo[] friends = (FriendInfo[]) NativeSide.last("nativeObtainFriends")[2];
        for (FriendInfo f : friends) {
            System.out.println("friend: " + f.fid + ", " + f.name + ", " + f.picUrl + (f.isDefaultPic ? " (default)" : ""));
        }

        // answerDialog acts on the latest dialog shown, so each dialog is answered right after the
        // call that opened it.
        System.out.println("inviteFriends: " + FacebookHelper.inviteFriends("Join me", "Come and play"));
        FakeFacebook.answerDialog(true);
        // friends[0] is the single friend set above, so the request goes to id 1002.
        System.out.println("sendToFriend: " + FacebookHelper.sendToFriend(friends[0].fid, "A gift", "Here is a life for you"));
        FakeFacebook.answerDialog(true);
        System.out.println("publishNewsfeed: " + FacebookHelper.publishNewsfeed("Level 3", "Cleared", "I cleared level 3",
                "https://example.com/game", "https://example.com/level3.png"));
        FakeFacebook.answerDialog(true);

        // Printed before and after the grant, so the two lines show the change that the permission
        // page makes.
        System.out.println("existsPermission(publish_actions): " + FacebookHelper.existsPermission("publish_actions"));
        System.out.println("requestPublishPermission: " + FacebookHelper.requestPublishPermission());
        host.runStarted();
        FakeFacebook.answerDialog(true);
        host.returnResult();
        System.out.println("existsPermission(publish_actions): " + FacebookHelper.existsPermission("publish_actions"));
        System.out.println("existsPermission(user_birthday): " + FacebookHelper.existsPermission("user_birthday"));
        // requestPermission returns nothing, so its outcome shows only in the status callback and
        // the existsPermission line after it.
        FacebookHelper.requestPermission("user_birthday");
        host.runStarted();
        FakeFacebook.answerDialog(true);
        host.returnResult();
        System.out.println("existsPermission(user_birthday): " + FacebookHelper.existsPermission("user_birthday"));

        FacebookHelper.sessionLogout();
        // The looper must run before getStatus reports the closed session.
        HostActivity.idle();
        System.out.println("sessionLogout: status " + FacebookHelper.getStatus());
    }
}
