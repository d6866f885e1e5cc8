package screenconsent;

import android.app.AppCompatCallbacks;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's screen-capture consent screen and the media projection it grants,
 * which Robolectric does not have. When the user agrees, agree() hands back what Android hands
 * back to onActivityResult: an Intent carrying this projection's token. stop() ends the
 * projection and tells its callbacks.
 */
public class ScreenCaptureConsent extends IMediaProjection.Stub {

    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";
    /** MediaProjection's rule that a callback is registered before capture; on from target 34. */
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    private final List<IMediaProjectionCallback> mCallbacks = new ArrayList<>();
    private boolean mRunning;
    private ActivityOptions.LaunchCookie mLaunchCookie;
    private int mTaskId = -1;

    /** The user agrees: the result data for the app that asked, given by its context. */
    public Intent agree(Context app) {
        // A device leaves the callback rule off for an app that targets below 34; Robolectric
        // turns it on whatever the target.
        if (app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            AppCompatCallbacks.install(new long[]{MEDIA_PROJECTION_REQUIRES_CALLBACK}, new long[0]);
        }
        Bundle extras = new Bundle();
        extras.putBinder(EXTRA_MEDIA_PROJECTION, this);
        return new Intent().putExtras(extras);
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        // A null callback is accepted here, whereas Android's projection service throws
        // IllegalArgumentException for one.
        mRunning = true;
        mCallbacks.add(callback);
    }

    @Override
    public void stop() throws RemoteException {
        mRunning = false;
        for (IMediaProjectionCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onStop();
        }
    }

    @Override
    public boolean isValid() {
        return mRunning;
    }

    @Override
    public boolean canProjectAudio() {
        return true;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return mLaunchCookie;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie launchCookie) {
        mLaunchCookie = launchCookie;
    }

    @Override
    public int getTaskId() {
        return mTaskId;
    }

    @Override
    public void setTaskId(int taskId) {
        mTaskId = taskId;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
