/*
 * Checks countdown days two ways: through the page, by filling its own name field and confirming,
 * and through Days.add directly. The direct test covers the signed remain count, which entry the
 * list puts first, and the Days.MAX cap, past which add returns null.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaysTest {

    @Test
    public void pageAddsADayAndShowsItsCount() {
        Activity a = PageDriver.open("DaysActivity");
        // The page's own name field; the date defaults to today, yearly.
        field(a.getWindow().getDecorView()).setText("老爸生日");
        PageDriver.click(a, "就这天，开始倒数");
        assertTrue(PageDriver.shows(a, "老爸生日"));
        assertTrue(PageDriver.shows(a, "就是今天"));
        // Remain is zero for a day that falls today, the same case the page shows with its
        // just-today text.
        assertEquals(0, Days.list(a).get(0).remain);
    }

    @Test
    public void remainIsSignedNearestFirstAndThirtyAtMost() {
        Context app = RuntimeEnvironment.getApplication();
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -10);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DAY_OF_MONTH, 3);
        assertEquals(-10, add(app, "考完了", past, false).remain);
        assertEquals(3, add(app, "出发", soon, false).remain);
        // A yearly day already gone this year counts to next year's.
        assertTrue(add(app, "纪念日", past, true).remain > 300);
        // Of the three remains (-10, 3 and the yearly one over 300), the 3-day entry is the one
        // listed first.
        assertEquals("出发", Days.list(app).get(0).name);

        // Three days are already stored, so starting the loop at 3 fills the list exactly up to
        // Days.MAX.
        for (int i = 3; i < Days.MAX; i++) assertNotNull(add(app, "日子" + i, soon, false));
        // Once the list is full, add refuses the extra day by returning null, and the size check
        // below confirms nothing was stored.
        assertNull(add(app, "多出来的", soon, false));
        assertEquals(Days.MAX, Days.list(app).size());
    }

    /**
     * Builds the arguments Days.add takes. Year 0 marks a yearly day, and Calendar's zero-based
     * month is shifted up by one, so June (5) is passed as 6.
     */
    private static Days.D add(Context c, String name, Calendar on, boolean yearly) {
        return Days.add(c, "🎁", name, yearly ? 0 : on.get(Calendar.YEAR), on.get(Calendar.MONTH) + 1,
                on.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Depth-first search of the view tree that returns the first EditText found, or null if there
     * is none; the caller relies on the name field coming first.
     */
    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
