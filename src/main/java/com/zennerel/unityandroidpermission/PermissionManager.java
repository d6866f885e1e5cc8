/*
 * Static bridge that Unity calls to check and request Android runtime permissions and to show
 * native dialogs; every answer goes back through UnitySendMessage. Calls that take a game object
 * name store it in the shared static GAME_OBJECT_NAME. OverrideUnityActivity's result handler and
 * the dialog buttons read that field later, so the most recent such call decides who receives a
 * result. Requests are asynchronous: requestPermissions returns at once, and the outcome arrives
 * in the activity's onRequestPermissionsResult under one of the two request codes here. All work
 * runs against UnityPlayer.currentActivity.
 */
package com.zennerel.unityandroidpermission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {

    private static final String TAG = "MergeAndroidNative";
    /**
     * These codes are switch cases in OverrideUnityActivity.onRequestPermissionsResult, which
     * tells single from multiple requests by them.
     */
    final static int PERMISSION_REQ_CODE_SINGLE = 2046291;
    final static int PERMISSION_REQ_CODE_MULTIPLE = 2046292;
    /**
     * Overwritten by each call that takes a go argument; null until the first one. Readers take
     * the value current at the moment they run.
     */
    public static String GAME_OBJECT_NAME;

    //APIs:
    public static void requestPermission(String permissionStr, String go) {
        GAME_OBJECT_NAME = go;
        // When the permission is already held, no request is made and Unity gets no OnPermit from
        // this call.
        if (!hasPermission(permissionStr)) {    //API Level is 23 or more and has no permission
            UnityPlayer.currentActivity.requestPermissions(new String[]{permissionStr},
                    PERMISSION_REQ_CODE_SINGLE);    //<request to OS
        }

        //after calling this, OS shows the permission popup(asynch operation)
        // and the result arrives in the activity's onRequestPermissionsResult
    }

    /**
     * This does not set GAME_OBJECT_NAME. Its result goes to whatever name requestPermission,
     * ShowDialogAndReDirectToSettings or BuildAndroidNativeDialogue stored last.
     */
    public static void RequestMultiplePermissions(Object[] permissionStr) {
        String[] permissions = new String[permissionStr.length];
        int index = 0;
        for (Object perm : permissionStr) {
            // Non-String entries are skipped, leaving null slots at the end. For example, {"A", 5,
            // "B"} becomes {"A", "B", null}.
            if (perm instanceof String)
                permissions[index++] = (String) perm;
        }

        //We just want to check the first element
        if (permissions.length > 0 && permissions[0] != null) {
            // Only sent when the first slot holds a string. Empty input, or input with no strings,
            // requests nothing and sends nothing to Unity.
            UnityPlayer.currentActivity.requestPermissions(permissions,
                    PERMISSION_REQ_CODE_MULTIPLE);    //<request to OS
        }
    }

    public static boolean hasPermission(final String permissionStr) {
        // Below API 23 permissions are granted at install time, so the answer is true without
        // asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) //before Android 6
            return true;

        Context context = UnityPlayer.currentActivity.getApplicationContext(); //returns application context
        // checkCallingOrSelfPermission on the application context checks this app's own grant.
        return context.checkCallingOrSelfPermission(permissionStr) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean wasDeniedOnce(String permissionStr) {
        // The platform returns true after one denial without "don't ask again". It returns false
        // before the first request and after a permanent denial.
        return UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permissionStr);
    }

    /**
     * AlertDialog must be built and shown on the UI thread, so the work is posted there whatever
     * thread the caller is on.
     */
    private void showDialogue() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setTitle("Storage access is required for recording games.")
                        .setMessage("To give permission tap on 'Change Settings' button")
                        .setCancelable(false)
                        .setPositiveButton("Change Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the app's settings page; nothing is sent to Unity on this
                                // path.
                                goToSettings();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is not cancelable, so one of the two buttons must
                                // close it. Cancel reports OnDeniedPermissionByUser to the stored
                                // game object.
                                sendMessageToUnity(
                                        GAME_OBJECT_NAME,
                                        "OnDeniedPermissionByUser",
                                        "Returning Data From Android!");
                            }
                        })
                        .show();
            }
        });
    }

    public static void goToSettings() {

        String packageName = UnityPlayer.currentActivity.getPackageName();
        // The "package:<name>" URI points the settings screen at this app's details page.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK starts the settings screen as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void ShowDialogAndReDirectToSettings(String permissionStr, String go) {
        // Stored before the dialog is shown, because the Cancel button reads it when clicked.
        GAME_OBJECT_NAME = go;
        (new PermissionManager()).showDialogue();
    }

    public static void sendMessageToUnity(String gameobjectName, String methodName, String msg) {
        // Invokes methodName on the Unity GameObject named gameobjectName, passing msg as its
        // single string argument.
        UnityPlayer.UnitySendMessage(gameobjectName, methodName, msg);
    }

    /**
     * Each button appears only when its title is non-empty, and a click sends that button's own
     * title to responseFunc. For example, pbTitle "Yes", nbTitle "No" and nubTitle "" give two
     * buttons reporting "Yes" or "No".
     */
    public static void BuildAndroidNativeDialogue(String go, final String title, final String msg,
                                                  final boolean isCancelable, final String nbTitle,
                                                  final String pbTitle, final String nubTitle,
                                                  final String responseFunc) {
        GAME_OBJECT_NAME = go;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder adb =
                        new AlertDialog.Builder(UnityPlayer.currentActivity)
                                .setTitle(title)
                                .setMessage(msg)
                                .setCancelable(isCancelable);

                if (!pbTitle.isEmpty()) {
                    adb.setPositiveButton(pbTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // GAME_OBJECT_NAME is read at click time, so a later call that changes
                            // it redirects this dialog's answer.
                            sendMessageToUnity(
                                    GAME_OBJECT_NAME,
                                    responseFunc,
                                    pbTitle);//Which positive button has been clicked?
                        }
                    });
                }

                if (!nbTitle.isEmpty()) {
                    adb.setNegativeButton(nbTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessageToUnity(
                                    GAME_OBJECT_NAME,
                                    responseFunc,
                                    nbTitle);//Which negative button has been clicked?
                        }
                    });
                }

                if (!nubTitle.isEmpty()) {
                    adb.setNeutralButton(nubTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessageToUnity(
                                    GAME_OBJECT_NAME,
                                    responseFunc,
                                    nubTitle);//Which neutral button has been clicked?
                        }
                    });
                }

                // With all three titles empty the dialog has no buttons and can only be dismissed
                // when isCancelable is true.
                adb.show();
            }
        });
    }
}
