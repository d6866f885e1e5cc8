package com.zennerel.unityandroidpermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import screenconsent.ScreenCaptureConsent;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureWithAudioTest {

    /** Where recordings go: DCIM in the external storage of the process. */
    private static final String DCIM = "/DCIM/";

    private ShadowActivity shadow;

    @Before
    public void launchWithRecordingPermissions() {
        shadow = shadowOf(Game.launch());
        // Both permissions are needed for a recording;
        // missingPermissionOpensSettingsAfterTwoSeconds takes storage away again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void wait(int millis) {
        // Moves the main looper's clock forward and runs whatever falls due, so delayed starts can
        // be timed to the millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ShadowMediaRecorder recorder() {
        // Reads the private static field on every call, since a test may have swapped in its own
        // MediaRecorder.
        return shadowOf((MediaRecorder) ReflectionHelpers.getStaticField(ScreenCaptureWithAudio.class, "mMediaRecorder"));
    }

    /** Starts a recording as the game does, the player agreeing, and lets a second pass. */
    private ShadowMediaRecorder record(boolean deviceResolution, int width, String name) {
        // The frame rate is fixed at 30, and messages go to Recorder.OnCapture.
        ScreenCaptureWithAudio.StartRecordingFromUnity(deviceResolution, width, 30, name, "Recorder", "OnCapture");
        Game.answerCapture(shadow, true);
        // Recording starts one second after consent, so this wait is what puts the recorder into
        // its recording state.
        wait(1000);
        return recorder();
    }

    /** The sizes of the recorder's video and of the virtual display that draws into it. */
    private static List<Point> recordedSizes() {
        List<Point> sizes = new ArrayList<>();
        sizes.add(new Point(recorder().getVideoWidth(), recorder().getVideoHeight()));
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : displays.getDisplays()) {
            // Only the capture's own virtual display is counted; after a stop it is released and
            // the list holds just the recorder's size.
            if ("ScreenCaptureWithAudio".equals(display.getName())) {
                Point size = new Point();
                display.getRealSize(size);
                sizes.add(size);
            }
        }
        return sizes;
    }

    private static float aspectRatio() {
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // The long side is divided by the short side whatever the orientation; for example, an
        // 800x1600 screen gives 2.0.
        return (float) Math.max(metrics.widthPixels, metrics.heightPixels)
                / Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    @Test
    public void startRecordingAsksConsentThenRecordsASecondLater() {
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 720, 24, "round", "Recorder", "OnCapture");
        Game.answerCapture(shadow, true);
        // OnCapture(1) is sent as soon as consent arrives, before the delayed start.
        assertEquals(Collections.singletonList("Recorder.OnCapture(1)"), Game.received());
        wait(999);
        // At 999 ms the recorder is still in its initial state; one more millisecond starts it.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
        wait(1);

        ShadowMediaRecorder recorder = recorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertTrue(recorder.getOutputPath().endsWith(DCIM + "round.mp4"));
        assertEquals(24, recorder.getVideoFrameRate());
        // Portrait: the given width is the short side and the height follows the screen ratio, so
        // a ratio of 2.0 with width 720 gives 720x1440.
        Point size = new Point(720, (int) (720 * aspectRatio()));
        assertEquals(Collections.nCopies(2, size), recordedSizes());
    }

    @Test
    public void videoWidthSnapsToTheResolutionNotAboveIt() {
        // Each pair is the asked width and the recorded width: 1000 gives 960, 2000 gives 1440,
        // and 100, below every listed width, gives 144.
        int[][] snaps = {{100, 144}, {1000, 960}, {2000, 1440}};
        for (int[] snap : snaps) {
            assertEquals(snap[1], record(false, snap[0], "snap").getVideoWidth());
            // Stopping between rounds ends each capture before the next consent is asked.
            ScreenCaptureWithAudio.StopRecordingFromUnity();
        }
    }

    @Test
    public void videoSizeTurnsWithTheScreen() {
        int[] hint = {-1};
        // This subclass stores the orientation hint it receives; the test relies on the start call
        // using the recorder already held in the field.
        ReflectionHelpers.setStaticField(ScreenCaptureWithAudio.class, "mMediaRecorder", new MediaRecorder() {
            @Override
            public void setOrientationHint(int degrees) {
                hint[0] = degrees;
            }
        });
        // A quarter turn makes the screen landscape, so the long side becomes the width.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        record(false, 720, "turned");

        // Landscape swaps the sides: with a ratio of 2.0, width 720 gives 1440x720.
        Point size = new Point((int) (720 * aspectRatio()), 720);
        assertEquals(Collections.nCopies(2, size), recordedSizes());
        // The frames are already landscape: a hint would play them sideways.
        assertEquals(0, hint[0]);
    }

    @Test
    public void failedRecorderSetupSendsZeroAndEndsTheCapture() {
        // prepare() fails as it would for a folder that does not exist, here clips under DCIM.
        ReflectionHelpers.setStaticField(ScreenCaptureWithAudio.class, "mMediaRecorder", new MediaRecorder() {
            @Override
            public void prepare() throws IOException {
                throw new IOException("DCIM/clips/round.mp4: No such file or directory");
            }
        });
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 720, 30, "clips/round", "Recorder", "OnCapture");
        ScreenCaptureConsent projection = Game.answerCapture(shadow, true);
        wait(1000);

        // OnCapture(1) comes on consent and OnCapture(0) when the delayed setup fails; the
        // recorder never leaves its initial state and the projection is stopped.
        assertEquals(Arrays.asList("Recorder.OnCapture(1)", "Recorder.OnCapture(0)"), Game.received());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
        assertFalse(projection.isValid());
    }

    @Test
    public void deviceResolutionRecordsTheScreensOwnSize() {
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // With deviceResolution true, the asked width of 720 plays no part.
        record(true, 720, "device");

        // The width and height are taken as the metrics report them, without the short-side rule.
        assertEquals(Collections.nCopies(2, new Point(metrics.widthPixels, metrics.heightPixels)),
                recordedSizes());
    }

    @Test
    public void fileIsNamedByTheClockWithoutAName() {
        long before = System.currentTimeMillis();
        // An empty name makes the file name the current time in milliseconds.
        String unnamed = record(false, 720, "").getOutputPath();
        ScreenCaptureWithAudio.StopRecordingFromUnity();
        // The five-argument overload, which takes no name, also names the file by the clock.
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 720, 30, "Recorder", "OnCapture");
        Game.answerCapture(shadow, true);
        wait(1000);
        String fiveArguments = recorder().getOutputPath();
        long after = System.currentTimeMillis();

        for (String path : new String[]{unnamed, fiveArguments}) {
            assertTrue(path, path.endsWith(".mp4"));
            // Takes the text between "/DCIM/" and the 4-character ".mp4"; for example,
            // ".../DCIM/123.mp4" gives 123, which must lie between the two clock reads.
            long millis = Long.parseLong(path.substring(path.lastIndexOf(DCIM) + DCIM.length(), path.length() - 4));
            assertTrue(path, millis >= before && millis <= after);
        }
    }

    @Test
    public void refusedConsentSendsZeroAndRecordsNothing() {
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 720, 30, "refused", "Recorder", "OnCapture");
        Game.answerCapture(shadow, false);
        wait(1000);

        // A refusal shows a toast and sends OnCapture(0) at once; the wait before these checks
        // shows that no delayed start follows.
        assertEquals("Screen Cast Permission Denied", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Recorder.OnCapture(0)"), Game.received());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
    }

    @Test
    public void missingPermissionOpensSettingsAfterTwoSeconds() {
        // With storage withdrawn, no consent screen is asked, and exactly two seconds later the
        // settings page opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 720, 30, "denied", "Recorder", "OnCapture");
        wait(1999);
        assertNull(shadow.getNextStartedActivity());
        wait(1);

        PermissionManagerTest.assertOpensAppSettings(shadow.getNextStartedActivity());
        // The settings page was the only activity started, so no consent screen came before it.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(Game.received().isEmpty());
    }

    @Test
    public void stopRecordingEndsTheCaptureAndTellsTheMediaScanner() {
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 720, 30, "round", "Recorder", "OnCapture");
        ScreenCaptureConsent projection = Game.answerCapture(shadow, true);
        wait(1000);
        String file = recorder().getOutputPath();
        ScreenCaptureWithAudio.StopRecordingFromUnity();

        assertEquals("Recording done, please check your video in Gallery!", ShadowToast.getTextOfLatestToast());
        // After a stop the recorder is back in its initial state, the capture display is released
        // and the projection has ended.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
        assertEquals(1, recordedSizes().size());
        assertFalse(projection.isValid());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast asks the media scanner to index the recorded file by its file URI.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(file)), scan.getData());
    }

    @Test
    public void rotationAngleFollowsTheDisplay() {
        int[] angles = {0, 90, 180, 270};
        // ROTATION_0 through ROTATION_270 are the values 0 to 3, so each constant indexes the
        // degree table; ROTATION_90 gives 90.
        for (int rotation = Surface.ROTATION_0; rotation <= Surface.ROTATION_270; rotation++) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
            assertEquals(angles[rotation], ScreenCaptureWithAudio.GetRotationAngle());
        }
    }

    @Test
    public void supportedSizesAreTheDevicesProfilesInOrder() {
        int[][] profiles = {{CamcorderProfile.QUALITY_LOW, 176, 144},
                {CamcorderProfile.QUALITY_480P, 720, 480}, {CamcorderProfile.QUALITY_1080P, 1920, 1080}};
        // Adds a camera 0 so that its profiles can be listed.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        for (int[] p : profiles) {
            ShadowCamcorderProfile.addProfile(0, p[0],
                    ShadowCamcorderProfile.createProfile(0, p[0], 0, 0, 0, 30, p[1], p[2], 0, 0, 0, 0));
        }

        // Sizes come back in the order of the added qualities, each printed as "[w , h] = [width ,
        // height]".
        assertEquals("[[w , h] = [176 , 144], [w , h] = [720 , 480], [w , h] = [1920 , 1080]]",
                ScreenCaptureWithAudio.getSupportedVideoSizes().toString());
        ScreenCaptureWithAudio.ShowSupportedVideoSizes();
        // The last line logged under "MergeAndroidNative" is the last size, 1920x1080, so the
        // sizes are logged in list order.
        assertEquals("[w , h] = [1920 , 1080]", lastLog());
    }

    @Test
    public void testOLogsEachValue() {
        // The elements are logged in array order, so 42 is second to last and "level" is last.
        ScreenCaptureWithAudio.test_o(new Object[]{42, "level"});
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MergeAndroidNative");
        assertEquals("42", logs.get(logs.size() - 2).msg);
        assertEquals("level", lastLog());
    }

    private static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MergeAndroidNative");
        // This throws when nothing was logged under the tag, because the index would be -1.
        return logs.get(logs.size() - 1).msg;
    }
}
