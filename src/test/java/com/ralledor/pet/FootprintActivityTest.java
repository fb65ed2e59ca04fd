/*
 * Records one place through Footprint, opens the footprint page to see it listed, then wipes all
 * places through the page's confirm dialog and checks that the store is empty.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FootprintActivityTest {

    @Test public void listsPlacesAndClearsThemWhenAsked() {
        new Footprint(RuntimeEnvironment.getApplication()).arrive("西湖", 30.25, 120.15);
        Activity a = PageDriver.open("FootprintActivity");
        assertTrue(PageDriver.shows(a, "西湖"));
        PageDriver.click(a, "全部擦掉");
        // Picking the confirm choice is what clears the store, and count then reads zero.
        PageDriver.pick("擦掉");
        assertEquals(0, new Footprint(a).count());
    }
}
