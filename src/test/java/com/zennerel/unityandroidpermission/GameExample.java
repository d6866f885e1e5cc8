/*
 * Runs the whole flow once, in order, giving each answer right after the call that asks for it:
 * one permission, then two at once, then a two-button dialog, then a one-second recording. It
 * asserts nothing, so it shows the sequence rather than checking it.
 */
package com.zennerel.unityandroidpermission;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The game's side, played once from start to end: a Unity script's calls and its player's answers,
 * with Robolectric as Android. The log, what the game receives among it, goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void playTheGame() {
        // Makes every log line visible, including the "Unity" lines that are the game's messages.
        ShadowLog.stream = System.out;
        OverrideUnityActivity activity = Game.launch();
        ShadowActivity shadow = shadowOf(activity);

        // The script asks for the microphone, then for it and storage; the player allows both.
        PermissionManager.requestPermission(Manifest.permission.RECORD_AUDIO, "GameManager");
        // Answers the permission screen that the previous call started; swapping the two lines
        // would leave nothing to answer.
        Game.answerPermissions(shadow, PERMISSION_GRANTED);
        PermissionManager.RequestMultiplePermissions(new Object[]{
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        Game.answerPermissions(shadow, PERMISSION_GRANTED, PERMISSION_GRANTED);

        // A dialog with two buttons; the player taps "Play".
        PermissionManager.BuildAndroidNativeDialogue("GameManager", "Ready?", "Record this round?",
                true, "Later", "Play", "", "OnDialogButton");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialog button clicks are handled through the main looper's queue, so idling is what
        // makes the click reach the game.
        shadowOf(Looper.getMainLooper()).idle();

        // Recording: the player agrees on the consent screen, and a second passes.
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 720, 30, "round1", "GameManager", "OnCapture");
        Game.answerCapture(shadow, true);
        // Recording begins one second after consent, so the clock is moved forward that far before
        // stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScreenCaptureWithAudio.StopRecordingFromUnity();
    }
}
