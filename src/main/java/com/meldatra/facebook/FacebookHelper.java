/*
 * Bridges native code to the Facebook Android SDK's session, Graph requests and web dialogs. A
 * native caller starts an operation through a static entry point. That entry point mostly returns
 * 0 or -1 at once and does the SDK work on the current activity's UI thread. The outcome comes
 * back later through an SDK callback or listener, is turned into an error code plus text, and is
 * queued to native code as an Event for the matching native method. The active session, the app
 * id, the cached profile and the cached friend list are shared static state, and login and
 * permission flows finish only once the activity forwards its results to onActivityResult.
 */
package com.meldatra.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.xis.android.AppContext;
import com.xis.android.Event;
import com.xis.android.NativeService;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {

    /**
     * Hands an activity result to the active session so it can finish a pending login or
     * permission request; the request codes set further down let such results be told apart.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session.getActiveSession().onActivityResult(AppContext.getCurrentActivity(), requestCode, resultCode, data);
    }

    // Maps a session state to the status code reported to native code
    private static int convertStatus(SessionState state) {
        // Example: OPENED_TOKEN_UPDATED maps to 3 just like OPENED, so native code sees a single
        // open status; any state not listed here yields -1.
        switch (state) {
            case CREATED:
                return 0;

            case CREATED_TOKEN_LOADED:
                return 1;

            case OPENING:
                return 2;

            case OPENED:
            case OPENED_TOKEN_UPDATED:
                return 3;

            case CLOSED_LOGIN_FAILED:
                return 5;

            case CLOSED:
                return 6;
        }

        return -1;
    }

    /**
     * App id used whenever this class builds a new session; initialize overwrites it, so logins
     * built later use the value it was given.
     */
    private static String _appid = "YOUR_FACEBOOK_APP_ID";

    /**
     * Reuses the active session, else one restored from the token cache, else a fresh unopened
     * one, then attaches stateChangedReceiver and makes that session active. Returns 0 for every
     * listed state and -1 otherwise.
     */
    public static int initialize(String appid) {
        _appid = appid;
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(AppContext.getCurrentActivity());
        }
        if (session == null) {
            session = new Session.Builder(AppContext.getCurrentActivity()).setApplicationId(_appid).build();
        }
        if (session != null) {
            // Attaching the receiver before any open is started below means each later state
            // change of this session reaches native code.
            session.addCallback(stateChangedReceiver);
            Session.setActiveSession(session);
            SessionState state = session.getState();
            switch (state) {
                case CREATED:
                    return 0;
                case CREATED_TOKEN_LOADED:
                    // A cached token was loaded, so the session is opened with the same audience,
                    // permissions and login behavior that sessionLogin uses.
                    Session.OpenRequest r = new Session.OpenRequest(AppContext.getCurrentActivity());
                    r.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                    r.setPermissions(_permissions);
                    r.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                    session.openForRead(r);
                // The token-loaded case falls through to here and returns 0; the result of that
                // open arrives later through stateChangedReceiver.
                case OPENING:
                    return 0;
                case OPENED:
                case OPENED_TOKEN_UPDATED:
                    // Adding the receiver causes no state change on an already open session, so
                    // its status and token are reported directly here.
                    onStatusChanged(convertStatus(state), null, session.getAccessToken());
                    return 0;
                case CLOSED_LOGIN_FAILED:
                case CLOSED:
                    return 0;
                default:
                    return -1;
            }
        }
        return -1;
    }

    /**
     * Returns -1 without an active session, otherwise the converted state, e.g. 3 while the
     * session is open.
     */
    public static int getStatus() {
        Session s = Session.getActiveSession();
        if (s == null) {
            return -1;
        }
        return convertStatus(s.getState());
    }

    /**
     * Gives null when there is no active session.
     */
    public static String getAccessToken() {
        Session s = Session.getActiveSession();
        return s == null ? null : s.getAccessToken();
    }

    /**
     * Read permissions requested by every open request built in this class.
     */
    public static final List<String> _permissions = Arrays.asList("public_profile", "user_friends");

    /**
     * Reports at once if the active session is already open. Otherwise it replaces that session
     * with a new one carrying both the given callback and stateChangedReceiver, and starts a read
     * login. Unlike sessionLogin, it does not move to the UI thread itself.
     */
    static void sessionLoginInternal(int publishType, Session.StatusCallback status_callback) {
        Session session = Session.getActiveSession();
        if (session != null) {
            SessionState state = session.getState();

            if (state.isOpened()) {
                onStatusChanged(convertStatus(state), null, session.getAccessToken());
                return;
            }
        }
        Session.OpenRequest r = new Session.OpenRequest(AppContext.getCurrentActivity());
        r.setDefaultAudience(SessionDefaultAudience.FRIENDS);
        r.setPermissions(_permissions);
        r.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
        session = new Session.Builder(AppContext.getCurrentActivity()).setApplicationId(_appid).build();
        session.addCallback(status_callback);
        session.addCallback(stateChangedReceiver);
        session.openForRead(r);
        Session.setActiveSession(session);
    }

    /**
     * Status callback that acts only once a session is open: it forwards that state to
     * stateChangedReceiver and then posts the wrapped task to the UI thread; all other states are
     * ignored.
     */
    static class SessionStatusCallback implements Session.StatusCallback {

        private Runnable mrunnable;

        public SessionStatusCallback(Runnable runnable) {
            mrunnable = runnable;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (state.isOpened()) {
                stateChangedReceiver.call(session, state, exception);
                // The task is posted after the open status has been queued for native code.
                AppContext.getCurrentActivity().runOnUiThread(mrunnable);
            }
        }
    }

    /**
     * Returns 0 at once; the login runs on the UI thread, and its result, including an already
     * open session, reaches native code through onStatusChanged.
     */
    public static int sessionLogin(int publishType) {
        AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The session is read when the task runs, not when sessionLogin was called, so the
                // state checked is the one current on the UI thread.
                Session session = Session.getActiveSession();
                if (session != null) {
                    SessionState state = session.getState();

                    if (state.isOpened()) {
                        onStatusChanged(convertStatus(state), null, session.getAccessToken());
                        return;
                    }
                }
                Session.OpenRequest r = new Session.OpenRequest(AppContext.getCurrentActivity());
                r.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                r.setPermissions(_permissions);
                r.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                // A session that is not open is discarded, and a new one is built with the stored
                // app id.
                session = new Session.Builder(AppContext.getCurrentActivity()).setApplicationId(_appid).build();
                session.addCallback(stateChangedReceiver);
                session.openForRead(r);
                Session.setActiveSession(session);
            }
        });
        return 0;
    }

    /**
     * Closes the session and clears its cached token, so a later initialize finds no token to
     * reopen from; the CLOSED state reaches native code through stateChangedReceiver when that
     * receiver is attached.
     */
    public static void sessionLogout() {
        AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();
                if (session != null) {
                    session.closeAndClearTokenInformation();
                    // The cached profile and friends are the user's who logged out.
                    userProfile = null;
                    friendsInfo = null;
                }
            }
        });
    }

    private static UserProfile userProfile = null;

    /**
     * Returns -1 without an active session, otherwise 0. Once fetched, the profile is cached until
     * logout and returned without a network request.
     */
    public static int obtainProfile() {
        Session session = Session.getActiveSession();
        if (session == null) {
            return -1;
        } else if (userProfile == null) {
            AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    // Asks the me node for these fields; picture.type(normal) expands to a picture
                    // object whose data holds url and is_silhouette, which obtainProfileReceiver
                    // reads.
                    b.putString("fields", "id,name,first_name,middle_name, last_name,gender,link,picture.type(normal)");
                    // The reply goes to obtainProfileReceiver, which fills the cache.
                    Request reqAboutMe = new Request(Session.getActiveSession(), "me", b, HttpMethod.GET, obtainProfileReceiver);
                    reqAboutMe.executeAsync();
                }
            });
        } else {
            // A cached profile is still delivered through the event queue, so native code sees the
            // same callback path either way.
            onObtainProfile(0, null, userProfile);
        }
        return 0;
    }

    private static FriendInfo[] friendsInfo = null;

    /**
     * Works like obtainProfile for the friend list: returns -1 without a session, else 0. It
     * either queues the cached array or requests me/friends, whose reply goes to
     * obtainFriendReceiver.
     */
    public static int obtainFriends() {
        Session session = Session.getActiveSession();
        if (session == null) {
            return -1;
        } else if (friendsInfo == null) {
            AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putString("fields", "id, name, picture.type(normal)");
                    Request reqAboutFriends = new Request(Session.getActiveSession(), "me/friends", b, HttpMethod.GET, obtainFriendReceiver);
                    reqAboutFriends.executeAsync();
                }
            });
        } else {
            onObtainFriends(0, null, friendsInfo);
        }
        return 0;
    }

    /**
     * Shows the requests dialog for inviting friends; returns -1 without a session, else 0 before
     * the dialog appears, with the outcome sent through inviteFriendsReceiver.
     */
    public static int inviteFriends(String title, String msg) {
        Session session = Session.getActiveSession();
        if (session == null) {
            return -1;
        } else {
            // Params are built on the calling thread and captured by the UI-thread task, which is
            // why the Bundle is final.
            final Bundle params = new Bundle();
            params.putString("message", msg);
            params.putString("title", title);
            // app_non_users limits the dialog's choices to friends who do not use the app.
            params.putString("filters", "app_non_users");
            AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The session is looked up again when the task runs, since the active session
                    // may have been replaced after the null check above.
                    WebDialog requestDialog = (new WebDialog.RequestsDialogBuilder(AppContext.getCurrentActivity(),
                            Session.getActiveSession(),
                            params)).setOnCompleteListener(inviteFriendsReceiver).build();
                    requestDialog.show();
                }
            });
        }
        return 0;
    }

    /**
     * Same as inviteFriends, but aimed at the single recipient fid with no filter; the outcome
     * goes through sentToFriendReceiver.
     */
    public static int sendToFriend(String fid, String title, String msg) {
        Session session = Session.getActiveSession();
        if (session == null) {
            return -1;
        } else {
            final Bundle params = new Bundle();
            params.putString("message", msg);
            params.putString("title", title);
            AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebDialog requestDialog = (new WebDialog.RequestsDialogBuilder(AppContext.getCurrentActivity(),
                            Session.getActiveSession(),
                            params)).setOnCompleteListener(sentToFriendReceiver).setTo(fid).build();
                    requestDialog.show();
                }
            });
        }
        return 0;
    }

    /**
     * Shows the feed dialog prefilled with the given story fields; returns -1 without a session,
     * else 0 before the dialog appears.
     */
    public static int publishNewsfeed(String name, String caption, String description, String link, String picture) {
        Session session = Session.getActiveSession();
        if (session == null) {
            return -1;
        } else {
            final Bundle params = new Bundle();
            params.putString("name", name);  // title
            params.putString("caption", caption); // short description
            params.putString("description", description); // detailed description
            params.putString("link", link); // share link

            params.putString("picture", picture);

            AppContext.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(AppContext.getCurrentActivity(),
                            Session.getActiveSession(),
                            params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values,
                                               FacebookException error) {
                            // Outcome mapping: a post_id gives 0; a missing post_id or a
                            // canceled-operation exception gives -1 with "cancel"; any other error
                            // gives -1 with its text.
                            if (error == null) {

                                // A post id means the story was posted
                                final String postId = values.getString("post_id");
                                if (postId != null) {
                                    onPublishNewsfeed(0, null);
                                } else {
                                    // User clicked the Cancel button
                                    onPublishNewsfeed(-1, "cancel");
                                }
                            } else if (error instanceof FacebookOperationCanceledException) {
                                // User clicked the "x" button
                                onPublishNewsfeed(-1, "cancel");
                            } else {
                                // Generic, ex: network error
                                onPublishNewsfeed(-1, error.toString());
                            }
                        }
                    }).build();
                    feedDialog.show();
                }
            });
        }
        return 0;
    }

    /**
     * Request codes set on the permission requests, so that results arriving in onActivityResult
     * belong either to the publish request or to other permission requests.
     */
    public static final int PublishPermissionRequestCode = 2223;
    public static final int OthersPermissionRequestCode = 2224;

    /**
     * Asks for publish_actions on the active session; returns -1 without one, else 0, and the
     * answer is reported later through publishPermissionReceiver.
     */
    public static int requestPublishPermission() {
        Session session = Session.getActiveSession();
        if (session != null) {
            Session.NewPermissionsRequest req = new Session.NewPermissionsRequest(AppContext.getCurrentActivity(), "publish_actions");
            req.setRequestCode(PublishPermissionRequestCode);
            req.setCallback(publishPermissionReceiver);
            session.requestNewPublishPermissions(req);
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * Asks for one more read permission; it does nothing when there is no active session and
     * returns nothing to tell the caller.
     */
    public static void requestPermission(String permission) {
        Session session = Session.getActiveSession();
        if (session != null) {
            // The result reaches native code through stateChangedReceiver, already on the session.
            Session.NewPermissionsRequest req = new Session.NewPermissionsRequest(AppContext.getCurrentActivity(), permission);
            req.setRequestCode(OthersPermissionRequestCode);
            session.requestNewReadPermissions(req);
        }
    }

    /**
     * Returns false when there is no session or no permission list; otherwise true only if the
     * list holds exactly this name.
     */
    public static boolean existsPermission(String permission) {
        Session session = Session.getActiveSession();
        return session != null && session.getPermissions() != null && session.getPermissions().contains(permission);
    }

    /**
     * Shared session callback that turns every state change into a status report: -1, the
     * exception text and no token on failure, else the converted state and the current token.
     */
    public static Session.StatusCallback stateChangedReceiver = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception != null) {
                exception.printStackTrace();
                onStatusChanged(-1, exception.toString(), null);
            } else {
                onStatusChanged(convertStatus(state), null, session.getAccessToken());
            }
        }
    };

    public static Session.StatusCallback publishPermissionReceiver = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // The session keeps a request's callback, so this one leaves once its request is
            // answered. Reports -1 with the exception text, -1 with "declined" when the user
            // left publish_actions out, and 0 when it was granted.
            session.removeCallback(this);
            if (exception != null) {
                onPublishPermission(-1, exception.toString());
            } else if (!session.isPermissionGranted("publish_actions")) {
                onPublishPermission(-1, "declined");
            } else {
                onPublishPermission(0, null);
            }
        }
    };

    /**
     * Parses the me reply into a UserProfile, caches it and reports 0, or reports -1 with the
     * request error or the parse error text.
     */
    public static Request.Callback obtainProfileReceiver = new Request.Callback() {

        @Override
        public void onCompleted(Response response) {
            GraphObject graphObject = response.getGraphObject();
            Log.i("self.detail", String.valueOf(graphObject));
            FacebookRequestError er = response.getError();
            if (er != null) {
                onObtainProfile(-1, er.toString(), null);
            } else {
                try {
                    // The cache is assigned only once every field has parsed.
                    UserProfile p = new UserProfile();
                    JSONObject o = graphObject.getInnerJSONObject();
                    p.fid = o.getString("id");
                    p.name = o.getString("name");
                    p.firstName = o.getString("first_name");
                    // last_name is the only optional field read here and becomes an empty string;
                    // any other missing field throws and takes the catch path.
                    p.lastName = o.has("last_name") ? o.getString("last_name") : "";
                    p.gender = o.getString("gender");
                    // picture holds a nested data object, the shape requested by
                    // picture.type(normal).
                    JSONObject picture = o.getJSONObject("picture").getJSONObject("data");
                    p.picUrl = picture.getString("url");
                    p.isDefaultPic = picture.getBoolean("is_silhouette");
                    p.link = o.getString("link");
                    userProfile = p;
                    onObtainProfile(0, null, userProfile);
                } catch (JSONException j) {
                    j.printStackTrace();
                    // Clearing the cache makes the next obtainProfile send a new request instead
                    // of reusing a failed result.
                    userProfile = null;
                    onObtainProfile(-1, j.toString(), null);
                }
            }
        }
    };

    /**
     * Parses the me/friends reply into an array sized to its data list, and caches the array only
     * after every entry has parsed.
     */
    public static Request.Callback obtainFriendReceiver = new Request.Callback() {

        @Override
        public void onCompleted(Response response) {
            GraphObject graphObject = response.getGraphObject();
            Log.i("friends.detail", String.valueOf(graphObject));
            FacebookRequestError er = response.getError();
            if (er != null) {
                onObtainFriends(-1, er.toString(), null);
            } else {
                try {
                    JSONArray friends = graphObject.getInnerJSONObject().getJSONArray("data");
                    // Example: a data list of 3 friends gives an array of 3. An empty list gives a
                    // zero-length array, which is cached and reported as success, so later
                    // obtainFriends calls return it until logout.
                    FriendInfo[] list = new FriendInfo[friends.length()];
                    for (int i = 0; i < friends.length(); i++) {
                        JSONObject friend = friends.getJSONObject(i);
                        FriendInfo fi = new FriendInfo();
                        fi.fid = friend.getString("id");
                        fi.name = friend.getString("name");
                        JSONObject picture = friend.getJSONObject("picture").getJSONObject("data");
                        fi.picUrl = picture.getString("url");
                        fi.isDefaultPic = picture.getBoolean("is_silhouette");
                        // A single friend missing id, name or picture fields aborts the whole list
                        // through the catch below.
                        list[i] = fi;
                    }
                    friendsInfo = list;
                    onObtainFriends(0, null, friendsInfo);
                } catch (JSONException j) {
                    j.printStackTrace();
                    friendsInfo = null;
                    onObtainFriends(-1, j.toString(), null);
                }
            }
        }
    };

    /**
     * Any error, including the user closing the dialog, is reported as -1 with its text; only a
     * null error counts as success.
     */
    public static WebDialog.OnCompleteListener inviteFriendsReceiver = new WebDialog.OnCompleteListener() {

        @Override
        public void onComplete(Bundle values,
                               FacebookException error) {
            if (error == null) {
                onInviteFriends(0, null);
            } else {
                onInviteFriends(-1, error.toString());
            }
        }

    };

    /**
     * Uses the same mapping as inviteFriendsReceiver, reported through onSentToFriend.
     */
    public static WebDialog.OnCompleteListener sentToFriendReceiver = new WebDialog.OnCompleteListener() {

        @Override
        public void onComplete(Bundle values,
                               FacebookException error) {
            if (error == null) {
                onSentToFriend(0, null);
            } else {
                onSentToFriend(-1, error.toString());
            }
        }

    };

    /**
     * Uses the same post_id check as the dialog listener in publishNewsfeed, but a
     * canceled-operation exception is reported with its text rather than "cancel".
     */
    public static WebDialog.OnCompleteListener publishNewsfeedReceiver = new WebDialog.OnCompleteListener() {

        @Override
        public void onComplete(Bundle values, FacebookException error) {
            if (error == null) {

                // A post id means the story was posted
                final String postId = values.getString("post_id");
                if (postId != null) {
                    onPublishNewsfeed(0, null);
                } else {
                    // User clicked the Cancel button
                    onPublishNewsfeed(-1, "cancel");
                }
            } else {
                onPublishNewsfeed(-1, error.toString());
            }
        }
    };

    /**
     * Implemented in native code, so names and parameter types must match the native side; they
     * are called only from the Event wrappers below.
     */
    public native static void nativeStatusChanged(int status, String errDesc, String token);

    public native static void nativeObtainProfile(int err, String errDesc, UserProfile p);

    public native static void nativeObtainFriends(int err, String errDesc, FriendInfo[] ps);

    public native static void nativeInviteFriends(int err, String errDesc);

    public native static void nativeSentToFriend(int err, String errDesc);

    public native static void nativePublishNewsfeed(int err, String errDesc);

    public native static void nativePublishPermission(int err, String errDesc);

    /**
     * Each on* method captures its arguments and queues an Event on NativeService, so the native
     * call happens when that event is processed instead of directly inside the SDK callback or
     * dialog listener that reports it.
     */
    public static void onStatusChanged(final int status, final String errDesc, final String token) {
        NativeService.pushEvent(new Event() {
            @Override
            public void process() {
                nativeStatusChanged(status, errDesc, token);
            }
        });
    }

    /**
     * Code 0 comes with the profile; -1 comes with only the error text and a null profile.
     */
    public static void onObtainProfile(final int err, final String errDesc, final UserProfile p) {
        NativeService.pushEvent(new Event() {
            @Override
            public void process() {
                nativeObtainProfile(err, errDesc, p);
            }
        });
    }

    /**
     * On failure the array is null, while an empty array means success with no friends.
     */
    public static void onObtainFriends(final int err, final String errDesc, final FriendInfo[] ps) {
        NativeService.pushEvent(new Event() {
            @Override
            public void process() {
                nativeObtainFriends(err, errDesc, ps);
            }
        });
    }

    public static void onInviteFriends(final int err, final String errDesc) {
        NativeService.pushEvent(new Event() {
            @Override
            public void process() {
                nativeInviteFriends(err, errDesc);
            }
        });
    }

    public static void onSentToFriend(final int err, final String errDesc) {
        NativeService.pushEvent(new Event() {
            @Override
            public void process() {
                nativeSentToFriend(err, errDesc);
            }
        });
    }

    public static void onPublishNewsfeed(final int err, final String errDesc) {
        NativeService.pushEvent(new Event() {
            @Override
            public void process() {
                nativePublishNewsfeed(err, errDesc);
            }
        });
    }

    /**
     * Like the other wrappers, it passes its arguments to the native method in the same order.
     */
    public static void onPublishPermission(final int err, final String errDesc) {
        NativeService.pushEvent(new Event() {
            @Override
            public void process() {
                nativePublishPermission(err, errDesc);
            }
        });
    }
}
