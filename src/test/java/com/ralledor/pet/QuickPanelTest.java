/*
 * Checks two quick-panel paths: executing the "ringer" token moves the ringer from normal to
 * vibrate, and an empty token passed to Actions.runToken opens the panel.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickPanelTest {

    @Test
    public void ringerSwitchFlipsTheRingerMode() {
        Context c = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // Starting from normal makes vibrate the one expected result of the flip.
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        QuickPanel.execToken(c, "ringer");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
    }

    @Test
    public void emptyTokenShowsThePanel() {
        Context c = RuntimeEnvironment.getApplication();
        Actions.runToken(c, "");
        assertTrue(QuickPanel.showing());
        // Hides the panel so its showing state does not carry into other tests.
        QuickPanel.hide(c);
    }
}
