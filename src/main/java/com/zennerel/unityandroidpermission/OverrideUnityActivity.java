/*
 * Passes OS callbacks back into Unity. Permission results for PermissionManager's two request
 * codes become "OnPermit" or "NotPermit" messages to the game object that PermissionManager last
 * stored. The screen-capture consent result decides whether ScreenCaptureWithAudio gets a media
 * projection and starts recording. onCreate builds the one ScreenCaptureWithAudio instance and
 * publishes this activity in a static field, so both must exist before any capture or rotation
 * lookup.
 */
package com.zennerel.unityandroidpermission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

public class OverrideUnityActivity extends UnityPlayerActivity {

    private static final String TAG = "MergeAndroidNative";
    /**
     * The only instance in the code shown. Its constructor also fills ScreenCaptureWithAudio's
     * static activity, screen density and projection manager.
     */
    ScreenCaptureWithAudio mScreenCaptureWithAudio;
    /**
     * Static so ScreenCaptureWithAudio.GetRotationAngle can reach the activity without a
     * reference. It stays null until onCreate has run.
     */
    static Activity act;

    /**
     * Shared with ScreenCaptureWithAudio so the consent intent launched there is recognised in
     * onActivityResult.
     */
    private final static int REQUEST_CODE_CAPTURE_PERM = ScreenCaptureWithAudio.REQUEST_CODE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built at creation, so the static state exists before Unity calls
        // StartRecordingFromUnity.
        mScreenCaptureWithAudio = new ScreenCaptureWithAudio(this);
        act = this;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PermissionManager.PERMISSION_REQ_CODE_SINGLE: {
                // A single request asks for one permission, so only the first entry is read. An
                // empty array, from an interrupted request, falls to NotPermit.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionManager.sendMessageToUnity(PermissionManager.GAME_OBJECT_NAME, "OnPermit", "");
                } else {
                    PermissionManager.sendMessageToUnity(PermissionManager.GAME_OBJECT_NAME, "NotPermit", "");
                }
                return;
            }
            case PermissionManager.PERMISSION_REQ_CODE_MULTIPLE: {
                Log.d(TAG, "PERMISSION_REQ_CODE_MULTIPLE");
                // An empty result array means the request was interrupted, so Unity then receives
                // NotPermit.
                boolean allGranted = grantResults.length > 0;
                if (grantResults.length > 0) {
                    // Stops at the first denial. For example, {GRANTED, DENIED, GRANTED} leaves
                    // allGranted false after the second entry.
                    for (int grantCode : grantResults) {
                        if (grantCode == PackageManager.PERMISSION_DENIED /*-1*/) {
                            allGranted = false;
                            break;
                        }
                    }
                }

                if (allGranted) {
                    PermissionManager.sendMessageToUnity(
                            PermissionManager.GAME_OBJECT_NAME,
                            "OnPermit",
                            "All Permissions are granted!");
                } else {
                    PermissionManager.sendMessageToUnity(
                            PermissionManager.GAME_OBJECT_NAME,
                            "NotPermit",
                            "All Permissions are granted!");
                }
                return;
            }
            default:
                // Any other request code is ignored and nothing is sent to Unity.
                return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult : " + requestCode);
        // Results with any other request code pass through without effect.
        if (REQUEST_CODE_CAPTURE_PERM == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Unity hears "1" before recording actually starts. startR waits about a second,
                // and a failed prepare later sends "0" on this same callback.
                PermissionManager.sendMessageToUnity(ScreenCaptureWithAudio.GAME_OBJECT_NAME, ScreenCaptureWithAudio.CALLBACK_FUNCTION_NAME, "1");
                MediaProjectionManager mpm = mScreenCaptureWithAudio.getmProjectionManager();
                // getMediaProjection turns the granted result code and data intent into the
                // projection that createVirtualDisplay later draws from.
                mScreenCaptureWithAudio.setmMediaProjection(mpm.getMediaProjection(resultCode, data));
                mScreenCaptureWithAudio.startR();
            } else {
                Log.d(TAG, "Screen Cast Permission Denied");
                Toast.makeText(this, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
                // "0" tells Unity that consent was refused. No projection is set, so startR is
                // never called.
                PermissionManager.sendMessageToUnity(ScreenCaptureWithAudio.GAME_OBJECT_NAME, ScreenCaptureWithAudio.CALLBACK_FUNCTION_NAME, "0");
            }
        }
    }

    /**
     * Returns null if onCreate has not run yet.
     */
    public static Activity getActivity() {
        return act;
    }

}
