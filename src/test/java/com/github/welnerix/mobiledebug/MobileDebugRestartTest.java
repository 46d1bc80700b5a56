/*
 * Checks under Robolectric that a cold restart does nothing until the app carries the debug-flavor
 * meta-data. Once it does, the restart goes through a trampoline activity that relaunches
 * MobileDebugActivity in a cleared task.
 */
package com.github.welnerix.mobiledebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileDebugRestartTest {
    @Test
    public void coldRestartOnlyForTheDebugFlavorThroughTheTrampoline() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Robolectric app has no flavor meta-data, so coldRestart must start nothing and
        // leave the activity running.
        assertFalse(MobileDebugRestart.isDebugFlavor(activity));
        MobileDebugRestart.coldRestart(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // installHost puts the flavor meta-data on this package's info in the shadow package
        // manager, so the same activity now reads as the debug flavor.
        MobileDebugRunExample.installHost(activity);
        assertTrue(MobileDebugRestart.isDebugFlavor(activity));
        MobileDebugRestart.coldRestart(activity);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MobileDebugRestartActivity.class.getName(), restart.getComponent().getClassName());
        // Only these two bits are compared, by masking, so other flags the restart adds don't fail
        // the test.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
        assertTrue(activity.isFinishing());

        // Feeding the captured intent to the trampoline checks its own hop: it must start the
        // entry activity and finish itself.
        Activity trampoline = Robolectric.buildActivity(MobileDebugRestartActivity.class, restart).setup().get();
        assertEquals(MobileDebugActivity.class.getName(),
            shadowOf(trampoline).getNextStartedActivity().getComponent().getClassName());
        assertTrue(trampoline.isFinishing());
    }
}
