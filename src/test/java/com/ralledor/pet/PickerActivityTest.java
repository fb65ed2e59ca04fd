/*
 * Opens PickerActivity in mode 1 for the "auto" target, with a title and subtitle, and taps the
 * row labelled "自动旋转". It checks that the activity finishes its result with RESULT_OK and a
 * "token" extra of "rotate".
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    @Test
    public void pickingASwitchReturnsItsToken() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class)
                .putExtra("mode", 1).putExtra("target", "auto").putExtra("title", "那就做——").putExtra("sub", "充电的时候");
        // setup() runs create, start and resume, so the rows exist before the click.
        PickerActivity a = Robolectric.buildActivity(PickerActivity.class, i).setup().get();
        PageDriver.click(a, "自动旋转");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("rotate", shadowOf(a).getResultIntent().getStringExtra("token"));
    }
}
