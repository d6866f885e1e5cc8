package com.zennerel.unityandroidpermission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import screenconsent.ScreenCaptureConsent;

/**
 * The game's and Android's side for the tests and the example: starts the plug-in's activity as
 * the launcher does, answers as the OS does, and reads what the game received.
 */
final class Game {

    /** Starts the app from the launch intent that the package manager gives, as Android does. */
    static OverrideUnityActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zennerel.unityandroidpermission");
        // Checks that the manifest makes OverrideUnityActivity the launcher entry, so the tests
        // start the app the same way a device would.
        assertEquals(OverrideUnityActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // started before any plug-in call.
        return Robolectric.buildActivity(OverrideUnityActivity.class, launch).setup().get();
    }

    /**
     * The OS's permission screen, answered with one result for each permission asked, or with
     * none when it is dismissed. Returns the permissions that were asked.
     */
    static String[] answerPermissions(ShadowActivity shadow, int... results) {
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Intent answer = null;
        if (results.length > 0) {
            // Results are matched to names by position, results[i] answering names[i], so a
            // non-empty call needs one result for every permission asked.
            for (int i = 0; i < names.length; i++) {
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    // Only granted permissions are recorded in the shadow application, so later
                    // permission checks see them as held; denied ones keep their current state.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
                }
            }
            answer = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        }
        // No results means RESULT_CANCELED with null data, as when the user dismisses the screen;
        // answerPermissions(shadow) alone sends exactly that.
        shadow.receiveResult(asked, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        return names;
    }

    /**
     * The device's screen-capture consent screen, answered: agreed, it hands back a running
     * projection, which is returned; refused, nothing.
     */
    static ScreenCaptureConsent answerCapture(ShadowActivity shadow, boolean agree) {
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        if (!agree) {
            shadow.receiveResult(asked, Activity.RESULT_CANCELED, null);
            return null;
        }
        ScreenCaptureConsent consent = new ScreenCaptureConsent();
        shadow.receiveResult(asked, Activity.RESULT_OK, consent.agree(RuntimeEnvironment.getApplication()));
        return consent;
    }

    /** What the game received through UnitySendMessage, as "gameObject.method(message)". */
    static List<String> received() {
        List<String> messages = new ArrayList<>();
        // Only the "Unity" tag is read, so other log output is ignored, and the list keeps log
        // order, which is the order of sending.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
