package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstRunOpensTheWelcomePage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), PageDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void laterItListsThePagesAndOpensOneThroughOmni() {
        new Prefs(RuntimeEnvironment.getApplication()).firstRun(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageDriver.click(a, "一键体检");
        assertEquals(CheckActivity.class.getName(), PageDriver.nextStarted().getComponent().getClassName());
    }
}
