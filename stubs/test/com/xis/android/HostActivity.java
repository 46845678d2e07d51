package com.xis.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.meldatra.facebook.FacebookHelper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the game engine's activity, and for Android's part around it under Robolectric.
 * It hands itself to AppContext and forwards activity results to FacebookHelper, as the engine's
 * activity does; it runs the activity that it starts for result and hands the result back.
 */
public class HostActivity extends Activity {
    private ShadowActivity.IntentForResult started;
    private Activity startedActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.setCurrentActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    /** Starts the game's activity, with the manifest's INTERNET permission granted. */
    public static HostActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /** Runs the activity started for result, as Android does; returns its request code. */
    public int runStarted() throws ClassNotFoundException {
        // Unlike Android, which starts an activity as soon as it is asked for, the started login
        // or permission activity does not run until this is called.
        started = shadowOf(this).getNextStartedActivityForResult();
        Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started.intent);
        startedActivity = controller.get();
        shadowOf(startedActivity).setCallingPackage(getPackageName());
        controller.setup();
        idle();
        return started.requestCode;
    }

    /** Hands the started activity's result back to this activity once it finishes. */
    public void returnResult() throws InterruptedException {
        // Android delivers the result by itself when the activity finishes; here it reaches
        // onActivityResult only through this call.
        waitFor(startedActivity::isFinishing);
        shadowOf(this).receiveResult(started.intent, shadowOf(startedActivity).getResultCode(),
                shadowOf(startedActivity).getResultIntent());
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }
}
