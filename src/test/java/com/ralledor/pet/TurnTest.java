/*
 * Tests Turn from the page and from the model. Adding a duty through the page shows its name and
 * its first person. Turn.next moves on to the second person without firing the turn_next
 * automation event.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TurnTest {

    @Test
    public void pageAddsADutyAndShowsWhoIsOn() {
        Activity a = PageDriver.open("TurnActivity");
        PageDriver.click(a, "＋ 添一件轮着来的事");
        PageDriver.type("喂猫");
        PageDriver.type("阿青 阿紫");
        PageDriver.pick("做完一次换人");
        assertTrue(PageDriver.shows(a, "喂猫"));
        assertTrue(PageDriver.shows(a, "阿青"));
        // The first name typed, 阿青, is the one on duty for the new entry.
        assertEquals("阿青", Turn.who(Turn.all(a).get(0)));
    }

    @Test
    public void nextMovesOnWithoutFiringTurnNext() {
        Context app = RuntimeEnvironment.getApplication();
        // A rule on turn_next would flip the sitting reminder if the model fired the event itself.
        Auto.Rule r = new Auto.Rule();
        r.trig = "turn_next";
        r.act = "__sit";
        Auto.add(app, r);
        Turn.G g = Turn.add(app, "倒垃圾", new String[]{"阿青", "阿紫"}, 0);
        assertEquals("阿紫", Turn.next(app, g));
        assertEquals("阿紫", Turn.who(Turn.all(app).get(0)));
        // sitOn staying false shows that the __sit rule on turn_next never ran.
        assertFalse(new Prefs(app).sitOn());
    }
}
