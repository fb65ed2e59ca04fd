package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActionsActivityTest {

    @Test
    public void choosingTheTapGestureStoresIt() {
        Activity a = PageDriver.open("ActionsActivity");
        PageDriver.click(a, "点一下噜噜");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), r.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("token", "__pat"));
        assertEquals("__pat", new Prefs(RuntimeEnvironment.getApplication()).gestTap());
        assertEquals("com.ralledor.pet.RELOAD",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }
}
