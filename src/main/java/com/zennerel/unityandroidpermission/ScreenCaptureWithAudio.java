/*
 * Records the screen and microphone to an MP4 under DCIM for Unity. StartRecordingFromUnity stores
 * its settings in static fields, checks storage and audio permissions, and launches the
 * screen-capture consent intent. OverrideUnityActivity.onActivityResult then hands back the
 * projection and calls startR. After a one-second delay, startR configures and prepares the
 * MediaRecorder and mirrors the screen into its surface through a virtual display.
 * StopRecordingFromUnity stops the recorder, releases the display and projection, and asks the
 * media scanner to index the file.
 */
package com.zennerel.unityandroidpermission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Records the screen with audio through media projection.
 * The activity asks for capture permission with REQUEST_CODE
 * and calls startR() once it has been granted.
 */
public class ScreenCaptureWithAudio {

    /**
     * Computed once at class load; every recording is written under this directory.
     */
    private static final String DIRECTORY_PATH = Environment.getExternalStorageDirectory() + "/DCIM/";
    /**
     * Set by StartRecordingFromUnity; it falls back to the current time in milliseconds when no
     * name is given.
     */
    private static String mVideoFileName;
    /**
     * Path of the current or last recording. setOutputFilePath builds it and stopR reads it for
     * the media scan.
     */
    private static String mFullFilePath;
    //Requests
    public static final int REQUEST_CODE = 1234;
    /**
     * Receiver and method for the "1"/"0" capture result. Both OverrideUnityActivity and
     * initRecorder's failure path read them.
     */
    public static String GAME_OBJECT_NAME, CALLBACK_FUNCTION_NAME;
    private static int FRAME_RATE = 30;
    private static int mRotationAngle = 0;
    private static int mScreenDensity;
    private static MediaProjectionManager mProjectionManager;
    /**
     * These defaults are replaced: StartRecordingFromUnity puts the requested resolution in
     * DISPLAY_WIDTH, and setVideoSize then sets both. The same pair sizes the recorder and the
     * virtual display.
     */
    private static int DISPLAY_WIDTH = 720;
    private static int DISPLAY_HEIGHT = 1280;
    private static MediaProjection mMediaProjection;
    private static VirtualDisplay mVirtualDisplay;
    /**
     * One recorder is reused. reset after each stop or failed prepare returns it to its initial
     * state for the next initRecorder.
     */
    private static MediaRecorder mMediaRecorder;

    /**
     * Must stay in ascending order. checkAndValidateResolution treats the first entry as the
     * minimum and scans down from the last.
     */
    private static final ArrayList<Integer> RESOLUTIONS;

    ScreenCaptureWithAudio(Activity act) {

        // Fills the static activity that the static recording methods read, so those methods need
        // this constructor to have run once.
        activity = act;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // densityDpi is later passed to createVirtualDisplay.
        mScreenDensity = metrics.densityDpi;
        mMediaRecorder = new MediaRecorder();
        mProjectionManager = (MediaProjectionManager) activity.getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);
    }

    static {
        RESOLUTIONS = new ArrayList<>();
        RESOLUTIONS.add(144);
        RESOLUTIONS.add(480);
        RESOLUTIONS.add(720);

        RESOLUTIONS.add(960);
        RESOLUTIONS.add(1080);
        RESOLUTIONS.add(1440);
    }

    private static final String TAG = "MergeAndroidNative";
    /**
     * When true, setVideoSize ignores the requested width and records at the device's pixel size.
     */
    private static boolean mIsSameResolutionAsDevice = true;
    private static Activity activity;

    public void startR() {

        Log.d(TAG, "startR: Handler!");
        // Recording starts about 1000 ms later, on this Handler's thread.
        h.postDelayed(startRecordingRunnable, 1000);
    }

    /**
     * The no-argument Handler binds to the looper of the constructing thread, here the activity's
     * onCreate. The delayed runnable therefore runs on the main thread.
     */
    Handler h = new Handler();

    public void setmMediaProjection(MediaProjection mp) {
        // Must be set before the delayed runnable fires, because createVirtualDisplay uses it.
        mMediaProjection = mp;
    }

    public MediaProjectionManager getmProjectionManager() {
        return mProjectionManager;
    }

    Runnable startRecordingRunnable = new Runnable() {
        public void run() {
            Log.d(TAG, "startRecordingRunnable: Starting actual recording!");
            // Removes any other pending post of this runnable, so several startR calls within one
            // second start recording only once.
            h.removeCallbacks(startRecordingRunnable);

            //START RECORDING
            // initRecorder must come first: the virtual display renders into the recorder's
            // surface, which is ready only after prepare.
            if (initRecorder())
                shareScreen();
        }
    };

    public static void stopR() {
        //Stop
        Log.d(TAG, "stopR : mMediaRecorder = " + mMediaRecorder);
        mMediaRecorder.stop();
        // reset returns the recorder to its idle state so the next initRecorder can configure it
        // again.
        mMediaRecorder.reset();
        Log.d(TAG, "Stopping Recording");
        stopScreenSharing();
        // The media scan makes the finished file show up in gallery apps.
        broadCastToMediaScanner(activity.getApplicationContext(), new File(mFullFilePath));
    }

    private static void shareScreen() {
        mVirtualDisplay = createVirtualDisplay();
        // The recorder starts only after the virtual display is attached to its surface.
        mMediaRecorder.start();
    }

    private static VirtualDisplay createVirtualDisplay() {
        // AUTO_MIRROR copies the default display's content. Output is DISPLAY_WIDTH by
        // DISPLAY_HEIGHT at device density, drawn into the recorder's surface.
        return mMediaProjection.createVirtualDisplay("ScreenCaptureWithAudio",
                DISPLAY_WIDTH, DISPLAY_HEIGHT,
                mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null, null);
    }

    private static boolean initRecorder()
    {
        try {
            //Set The Configuration parameters for rotation-angle
            int orientation = GetRotationAngle();

            //Set Configuration parametrs
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            // MediaRecorder needs both sources before the output format, and the format before the
            // file, size and encoders. It throws IllegalStateException for other orders.
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            // Builds mFullFilePath from mVideoFileName before setOutputFile reads it.
            setOutputFilePath();
            mMediaRecorder.setOutputFile(mFullFilePath);

            float aspectRatio = getDeviceAspectRatio();
            // Recomputes DISPLAY_WIDTH and DISPLAY_HEIGHT, which the next line and
            // createVirtualDisplay then read.
            setVideoSize(DISPLAY_WIDTH, aspectRatio);
            mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The video rate is 6,000,000 bits per second; the AMR-NB audio below uses 8000 bits
            // per second.
            mMediaRecorder.setVideoEncodingBitRate(6000000);
            mMediaRecorder.setAudioEncodingBitRate(8000);
            mMediaRecorder.setVideoFrameRate(FRAME_RATE);
            // The virtual display already draws the screen upright at its current size, so the
            // video needs no rotation.
            mMediaRecorder.setOrientationHint(0);
            Log.d(TAG, "initRecorder: RotationAngle = " + orientation + " aspectRatio = " + aspectRatio + " Width = " + DISPLAY_WIDTH + " height = " + DISPLAY_HEIGHT);
            // prepare comes last; its IOException goes to the catch below.
            mMediaRecorder.prepare();
            return true;

        } catch (IOException e) {

            // The recorder is reset for the next recording, the projection is stopped, and Unity
            // hears "0" on the capture callback.
            e.printStackTrace();
            mMediaRecorder.reset();
            destroyMediaProjection();
            PermissionManager.sendMessageToUnity(GAME_OBJECT_NAME, CALLBACK_FUNCTION_NAME, "0");
            return false;
        }
    }

    private static void setOutputFilePath() {

        mFullFilePath = DIRECTORY_PATH;

        if (!dirExists(mFullFilePath)) {
            File directory = new File(mFullFilePath);
            directory.mkdirs();
        }

        // For example, the name "clip" gives <external storage>/DCIM/clip.mp4.
        mFullFilePath = mFullFilePath + mVideoFileName + ".mp4";
    }

    private static void setVideoSize(int width, float aspectRatio) {

        // Snaps the requested width to a listed resolution, so 800 becomes 720.
        width = checkAndValidateResolution(width);
        int orientation = GetRotationAngle();
        Log.d(TAG, "setVideoSize: RotationAngle = " + orientation);

        // The device's own pixel size is used as it is, for example 1080 by 2400 in portrait.
        if (mIsSameResolutionAsDevice) {
            DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();
            DISPLAY_WIDTH = metrics.widthPixels;
            DISPLAY_HEIGHT = metrics.heightPixels;
        } else {
            // orientation is an angle in degrees
            switch (orientation) {
                case 0:
                case 180:

                    DISPLAY_WIDTH = width;
                    // For example, width 720 with ratio 1920/1080 ≈ 1.778 gives 720x1280 at 0°. At
                    // 90° it gives 1280x720.
                    DISPLAY_HEIGHT = (int) (width * aspectRatio);

                    break;
                case 90:
                case 270:

                    DISPLAY_WIDTH = (int) (width * aspectRatio);
                    DISPLAY_HEIGHT = width;
                    break;
            }
        }

        Log.d(TAG, "setVideoSize: RotationAngle = " + orientation + " Width = " + DISPLAY_WIDTH + " height = " + DISPLAY_HEIGHT);
    }

    /**
     * Returns the largest listed value not above the request, or the smallest one below it. 800
     * skips 1440, 1080 and 960 to give 720; 100 gives 144; 5000 gives 1440.
     */
    private static int checkAndValidateResolution(int resolution) {

        int index = RESOLUTIONS.size() - 1;

        //Check for the lower than minimum
        if (resolution <= RESOLUTIONS.get(0)) {
            return RESOLUTIONS.get(0);
        }

        int tempRes = RESOLUTIONS.get(index);
        // The index > 0 guard keeps the scan from running past the first entry.
        while (tempRes > resolution && index > 0) {

            tempRes = RESOLUTIONS.get(--index);
        }

        return tempRes;
    }

    public static boolean dirExists(String dir_path) {
        File dir = new File(dir_path);
        // True only for an existing directory; a regular file at the path gives false.
        return dir.exists() && dir.isDirectory();
    }

    private static void stopScreenSharing() {
        Log.d(TAG, "stopScreenSharing : mVirtualDisplay = " + mVirtualDisplay);
        // Without a virtual display this returns early, leaving the projection running.
        if (mVirtualDisplay == null) {
            return;
        }
        mVirtualDisplay.release();
        destroyMediaProjection();
    }

    static void destroyMediaProjection() {
        Log.d(TAG, "destroyMediaProjection : mMediaProjection = " + mMediaProjection);
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            // Nulling the field makes repeated calls no-ops.
            mMediaProjection = null;
        }
        Log.d(TAG, "MediaProjection Stopped");
    }

    public static void broadCastToMediaScanner(Context context, File file) {
        Uri contentUri = Uri.fromFile(file);
        Intent mediaScanIntent =
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static void StartRecordingFromUnity(boolean isRecordDeviceResolution,
                                               int resolution, int frameRate,
                                               String fileName, String gameObjectName,
                                               String callbackName) {

        GAME_OBJECT_NAME = gameObjectName;
        CALLBACK_FUNCTION_NAME = callbackName;
        FRAME_RATE = frameRate;
        mIsSameResolutionAsDevice = isRecordDeviceResolution;
        // An empty name becomes the current time in milliseconds as text.
        mVideoFileName = fileName.isEmpty() ? System.currentTimeMillis() + "" : fileName;
        // Holds the raw request until initRecorder snaps it through setVideoSize.
        DISPLAY_WIDTH = resolution;
        Log.d(TAG, "StartRecordingFromUnity: fileName = " + fileName + " resolution = " + DISPLAY_WIDTH);

        boolean hasWritePermission = PermissionManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasRecordingPermission = PermissionManager.hasPermission(Manifest.permission.RECORD_AUDIO);

        // The consent intent is launched only when both permissions are held. Its result arrives
        // in OverrideUnityActivity.onActivityResult under REQUEST_CODE.
        if (hasRecordingPermission && hasWritePermission) {

            Log.d(TAG, "StartRecordingFromUnity: Start Recording Permission Intent!");

            mProjectionManager = (MediaProjectionManager) activity.getSystemService
                    (Context.MEDIA_PROJECTION_SERVICE);

            Intent permissionIntent = mProjectionManager.createScreenCaptureIntent();
            activity.startActivityForResult(permissionIntent,
                    REQUEST_CODE);
        } else {

            Log.d(TAG, "We need you to give us all the permission! Going to Settings...");
            Handler h = new Handler();

            // Otherwise the app's settings page opens after 2000 ms, and nothing is sent to Unity
            // on this path.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PermissionManager.goToSettings();

                }
            }, 2000);
        }
    }

    public static void StartRecordingFromUnity(
            boolean isRecordDeviceResolution, int resolution, int frameRate,
            String gameObjectName, String callbackName) {

        // Passing a non-empty timestamp means the main overload keeps this name.
        mVideoFileName = System.currentTimeMillis() + "";
        StartRecordingFromUnity(isRecordDeviceResolution, resolution, frameRate, mVideoFileName, gameObjectName, callbackName);
    }

    public static void StopRecordingFromUnity() {
        // The toast is shown before stopR runs.
        Toast.makeText(activity, "Recording done, please check your video in Gallery!", Toast.LENGTH_LONG).show();
        Log.d(TAG, "StopRecordingFromUnity");
        stopR();
    }

    public static int GetRotationAngle() {
        // Depends on OverrideUnityActivity.onCreate having set its static activity.
        Display display = ((WindowManager) OverrideUnityActivity.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = display.getRotation();
        // Maps Surface.ROTATION_* constants to degrees; for example, ROTATION_90 becomes 90.
        switch (orientation) {

            case Surface.ROTATION_0:
                orientation = 0;
                break;
            case Surface.ROTATION_90:
                orientation = 90;
                break;
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            case Surface.ROTATION_270:
                orientation = 270;
                break;
        }

        return orientation;
    }

    private static float getDeviceAspectRatio() {

        float aspectRatio = 0f;
        DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();
        float screen_width = metrics.widthPixels;
        float screen_height = metrics.heightPixels;
        // Divides the long side by the short one, so the ratio is at least 1 in any orientation.
        // For example, 1080x2400 gives ≈2.222.
        if (screen_width > screen_height)
            aspectRatio = screen_width / screen_height;
        else
            aspectRatio = screen_height / screen_width;

        return aspectRatio;
    }

    public static void ShowSupportedVideoSizes() {

        ArrayList<Point> listOfSizes = getSupportedVideoSizes();
        Log.d(TAG, "Inside of ShowSupportedVideoSizes : listOfSizes.size = " + listOfSizes.size());
        for (Point cs : listOfSizes) {

            Log.d(TAG, cs.toString());
        }
    }

    public static ArrayList<Point> getSupportedVideoSizes() {

        ArrayList<Point> listOfSizes = new ArrayList<>();
        // QUALITY_LOW is added unconditionally. The others are added only where hasProfile reports
        // them, in the order 480p, 720p, 1080p, 2160p.
        CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        listOfSizes.add(new Point(cp.videoFrameWidth, cp.videoFrameHeight));

        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {

            cp = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            listOfSizes.add(new Point(cp.videoFrameWidth, cp.videoFrameHeight));
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {

            cp = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            listOfSizes.add(new Point(cp.videoFrameWidth, cp.videoFrameHeight));
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {

            cp = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            listOfSizes.add(new Point(cp.videoFrameWidth, cp.videoFrameHeight));
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P)) {

            cp = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
            listOfSizes.add(new Point(cp.videoFrameWidth, cp.videoFrameHeight));
        }
        return listOfSizes;
    }

    /**
     * Plain width and height holder; toString gives, for example, "[w , h] = [1280 , 720]".
     */
    private static class Point {

        public int width;
        public int height;

        Point(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public String toString() {
            return "[w , h] = [" + width + " , " + height + "]";
        }
    }

    /**
     * Logs the toString of each element under TAG.
     */
    public static void test_o(Object [] params)
    {
        for(Object o:params)
            Log.d(TAG,o.toString());
    }
}
