/*
 * Checks that launching the app creates OverrideUnityActivity with its recorder field set, and
 * makes that activity both Unity's current activity and the one getActivity() returns.
 */
package com.zennerel.unityandroidpermission;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsOverrideUnityActivity() {
        OverrideUnityActivity activity = Game.launch();

        assertNotNull(activity.mScreenCaptureWithAudio);
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, OverrideUnityActivity.getActivity());
    }
}
