/*
 * Sets the monthly data cap through the data page's sheet, then checks the stored value and the
 * label the page shows.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {

    @Test public void setsTheMonthlyCapThroughItsSheet() {
        Activity a = PageDriver.open("DataActivity");
        PageDriver.click(a, "每月多少");
        PageDriver.type("500");
        // capMb returns the stored cap as a plain number of megabytes, here the typed 500.
        assertEquals(500, Data.capMb(a));
        assertTrue(PageDriver.shows(a, "500 MB"));
    }
}
