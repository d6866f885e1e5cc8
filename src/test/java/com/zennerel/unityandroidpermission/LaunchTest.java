package com.zennerel.unityandroidpermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsOverrideUnityActivity() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zennerel.unityandroidpermission");
        assertEquals(OverrideUnityActivity.class.getName(), launch.getComponent().getClassName());

        OverrideUnityActivity activity =
                Robolectric.buildActivity(OverrideUnityActivity.class, launch).setup().get();

        assertNotNull(activity.mScreenCaptureWithAudio);
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, OverrideUnityActivity.getActivity());
    }
}
