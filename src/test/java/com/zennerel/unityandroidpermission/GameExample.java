package com.zennerel.unityandroidpermission;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

import screenconsent.ScreenCaptureConsent;

/**
 * The game's side, played once from start to end: a Unity script's calls and its player's answers,
 * with Robolectric as Android. The log, what the game receives among it, goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void playTheGame() {
        ShadowLog.stream = System.out;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zennerel.unityandroidpermission");
        OverrideUnityActivity activity =
                Robolectric.buildActivity(OverrideUnityActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // The script asks for the microphone, then for it and storage; the player allows both.
        PermissionManager.requestPermission(Manifest.permission.RECORD_AUDIO, "GameManager");
        allow(shadow);
        PermissionManager.RequestMultiplePermissions(new Object[]{
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        allow(shadow);

        // A dialog with two buttons; the player taps "Play".
        PermissionManager.BuildAndroidNativeDialogue("GameManager", "Ready?", "Record this round?",
                true, "Later", "Play", "", "OnDialogButton");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Recording: the player agrees on the consent screen, and a second passes.
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 720, 30, "round1", "GameManager", "OnCapture");
        Intent consentAsked = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(consentAsked, Activity.RESULT_OK, new ScreenCaptureConsent().agree(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScreenCaptureWithAudio.StopRecordingFromUnity();
    }

    /** The OS's permission screen, answered "allow" for all that it asks. */
    private static void allow(ShadowActivity shadow) {
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadow.receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
