package com.xis.android;

import com.meldatra.facebook.FacebookHelper;
import com.meldatra.facebook.FriendInfo;
import com.meldatra.facebook.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game engine's native side: a Robolectric shadow of FacebookHelper's native
 * methods that records each callback in order, its name first and then its arguments.
 */
@Implements(FacebookHelper.class)
public class NativeSide {
    /**
     * The shadow replaces FacebookHelper's native methods, so callbacks land only in this list and
     * never reach any native library.
     */
    public static final List<Object[]> calls = new ArrayList<>();
    public static boolean print;

    private static void record(Object... call) {
        calls.add(call);
        if (print) {
            System.out.println(Arrays.deepToString(call));
        }
    }

    /** The arguments of the latest callback with this name, or null. */
    public static Object[] last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(name)) {
                return Arrays.copyOfRange(calls.get(i), 1, calls.get(i).length);
            }
        }
        return null;
    }

    @Implementation
    public static void nativeStatusChanged(int status, String errDesc, String token) {
        record("nativeStatusChanged", status, errDesc, token);
    }

    @Implementation
    public static void nativeObtainProfile(int err, String errDesc, UserProfile p) {
        record("nativeObtainProfile", err, errDesc, p);
    }

    @Implementation
    public static void nativeObtainFriends(int err, String errDesc, FriendInfo[] ps) {
        record("nativeObtainFriends", err, errDesc, ps);
    }

    @Implementation
    public static void nativeInviteFriends(int err, String errDesc) {
        record("nativeInviteFriends", err, errDesc);
    }

    @Implementation
    public static void nativeSentToFriend(int err, String errDesc) {
        record("nativeSentToFriend", err, errDesc);
    }

    @Implementation
    public static void nativePublishNewsfeed(int err, String errDesc) {
        record("nativePublishNewsfeed", err, errDesc);
    }

    @Implementation
    public static void nativePublishPermission(int err, String errDesc) {
        record("nativePublishPermission", err, errDesc);
    }
}
