/*
 * Tests PermissionManager's static calls against a launched activity. Each test asks through the
 * plug-in, then answers with the Game helpers or by clicking the latest alert dialog, and compares
 * the messages the game received in order. GAME_OBJECT_NAME is a static field that the
 * multiple-permission tests set before asking, because that call takes no object name.
 */
package com.zennerel.unityandroidpermission;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private ShadowActivity shadow;

    /**
     * Runs before each test, so every test starts with a freshly launched activity and its shadow.
     */
    @Before
    public void launch() {
        shadow = shadowOf(Game.launch());
    }

    /** The app's details page in system settings, opened for this app. */
    static void assertOpensAppSettings(Intent intent) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data is a package: URI naming this app, which is what points the settings screen at
        // this app's own page.
        assertEquals(Uri.parse("package:com.zennerel.unityandroidpermission"), intent.getData());
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The click's handler runs through the main looper, so idling is needed before checking
        // what it sent or started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestPermissionSendsTheOsAnswer() {
        PermissionManager.requestPermission(MIC, "Mic");
        assertArrayEquals(new String[]{MIC}, Game.answerPermissions(shadow, PERMISSION_GRANTED));
        PermissionManager.requestPermission(STORAGE, "Storage");
        // The test expects OnPermit on a grant and NotPermit on a denial, both with an empty
        // message and both sent to the object named in the call.
        Game.answerPermissions(shadow, PERMISSION_DENIED);

        assertEquals(Arrays.asList("Mic.OnPermit()", "Storage.NotPermit()"), Game.received());
    }

    @Test
    public void requestPermissionAlreadyHeldAsksNothing() {
        // Already held: the test expects no permission screen at all and no message, not even
        // OnPermit.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        PermissionManager.requestPermission(MIC, "Mic");

        assertNull(shadow.getNextStartedActivityForResult());
        assertTrue(Game.received().isEmpty());
    }

    @Test
    public void requestMultiplePermissionsSendsOnPermitWhenAllAreGranted() {
        // RequestMultiplePermissions answers whatever object this static field names at the time
        // of the answer.
        PermissionManager.GAME_OBJECT_NAME = "Recorder";
        PermissionManager.RequestMultiplePermissions(new Object[]{MIC, STORAGE});

        assertArrayEquals(new String[]{MIC, STORAGE},
                Game.answerPermissions(shadow, PERMISSION_GRANTED, PERMISSION_GRANTED));
        // A single message covers the whole batch, sent only when every result is granted.
        assertEquals(Collections.singletonList("Recorder.OnPermit(All Permissions are granted!)"),
                Game.received());
    }

    @Test
    public void requestMultiplePermissionsRules() {
        PermissionManager.GAME_OBJECT_NAME = "Recorder";
        // One refused: NotPermit.
        PermissionManager.RequestMultiplePermissions(new Object[]{MIC, STORAGE});
        Game.answerPermissions(shadow, PERMISSION_GRANTED, PERMISSION_DENIED);
        // The screen dismissed, with no results: NotPermit.
        PermissionManager.RequestMultiplePermissions(new Object[]{MIC, STORAGE});
        // With no results the screen counts as dismissed and RESULT_CANCELED comes back, which is
        // also treated as a refusal.
        Game.answerPermissions(shadow);
        // No String: nothing asked.
        PermissionManager.RequestMultiplePermissions(new Object[]{7, null});

        assertNull(shadow.getNextStartedActivityForResult());
        // NotPermit carries the same text as OnPermit, so the game can only tell the two outcomes
        // apart by the method name.
        assertEquals(Collections.nCopies(2, "Recorder.NotPermit(All Permissions are granted!)"),
                Game.received());
    }

    @Test
    public void hasPermissionTellsWhetherItIsGranted() {
        assertFalse(PermissionManager.hasPermission(MIC));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        assertTrue(PermissionManager.hasPermission(MIC));
    }

    @Test
    public void wasDeniedOnceIsTheRationaleFlag() {
        // wasDeniedOnce reads Android's show-rationale flag, which the shadow package manager sets
        // per permission; STORAGE keeps the default of false.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(MIC, true);

        assertTrue(PermissionManager.wasDeniedOnce(MIC));
        assertFalse(PermissionManager.wasDeniedOnce(STORAGE));
    }

    @Test
    public void settingsDialogOpensSettingsOrReportsTheRefusal() {
        PermissionManager.ShowDialogAndReDirectToSettings(STORAGE, "Settings");
        // Positive button: opens the app's settings page and sends nothing to the game.
        click(AlertDialog.BUTTON_POSITIVE);
        assertOpensAppSettings(shadow.getNextStartedActivity());
        assertTrue(Game.received().isEmpty());

        PermissionManager.ShowDialogAndReDirectToSettings(STORAGE, "Settings");
        // Negative button: starts no activity and tells the game through OnDeniedPermissionByUser.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivity());
        assertEquals(Collections.singletonList("Settings.OnDeniedPermissionByUser(Returning Data From Android!)"),
                Game.received());
    }

    @Test
    public void goToSettingsOpensThisAppsDetails() {
        PermissionManager.goToSettings();
        assertOpensAppSettings(shadow.getNextStartedActivity());
    }

    @Test
    public void nativeDialogSendsTheClickedButtonsTitle() {
        // Each pass builds a new dialog and clicks one button, so the expected list follows the
        // order positive, negative, neutral.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            PermissionManager.BuildAndroidNativeDialogue("Menu", "Quit?", "Progress is saved.", true,
                    "No", "Yes", "Later", "OnAnswer");
            click(button);
        }

        assertEquals(Arrays.asList("Menu.OnAnswer(Yes)", "Menu.OnAnswer(No)", "Menu.OnAnswer(Later)"),
                Game.received());
    }

    @Test
    public void nativeDialogLeavesOutButtonsWithEmptyTitles() {
        // Empty negative and neutral titles leave those buttons unset, so AlertDialog shows them
        // as GONE and only "OK" stays visible.
        PermissionManager.BuildAndroidNativeDialogue("Menu", "Saved", "", false, "", "OK", "", "OnAnswer");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }
}
