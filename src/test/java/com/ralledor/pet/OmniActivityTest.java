/*
 * Opens the search page through PageDriver as Omni would and checks that one label is listed. It
 * then types a query, expects that label to drop out of the list, and taps a matching entry, which
 * must start CheckActivity.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OmniActivityTest {

    @Test
    public void searchFindsAPageAndOpensIt() {
        Activity a = PageDriver.open("OmniActivity");
        assertTrue(PageDriver.shows(a, "备份噜噜"));
        // The query goes into the first EditText that the depth-first walk of the decor view
        // finds.
        field(a.getWindow().getDecorView()).setText("一键体检");
        assertFalse(PageDriver.shows(a, "备份噜噜"));
        PageDriver.click(a, "把噜噜要用的权限一次查完");
        // The tap only queues an intent. The test reads that intent from the application's started
        // list instead of building the next activity.
        assertEquals(CheckActivity.class.getName(), PageDriver.nextStarted().getComponent().getClassName());
    }

    /**
     * Searches depth-first from v and returns the first EditText found, or null when the tree
     * holds none.
     */
    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
