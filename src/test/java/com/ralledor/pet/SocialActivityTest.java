/*
 * Logs in from the logged-out social page with no server reachable, then checks that the failure
 * line appears and that Prefs records no login.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest {

    @Test
    public void loggedOutLoginFailureShowsNovaNetsLine() throws Exception {
        Activity a = PageDriver.open("SocialActivity");
        assertTrue(PageDriver.shows(a, "注册新号"));
        List<EditText> f = fields(a.getWindow().getDecorView(), new ArrayList<>());
        f.get(0).setText("小满");
        f.get(1).setText("secret1");
        PageDriver.click(a, "登录");
        // NovaNet answers from its own thread; no server here, so its error line comes back.
        for (int i = 0; i < 250 && !PageDriver.shows(a, "没登上："); i++) Thread.sleep(100);
        assertTrue(PageDriver.shows(a, "没登上："));
        assertFalse(new Prefs(a).npLoggedIn());
    }

    /**
     * Collects EditTexts depth-first in child order; the test treats the first two found as the
     * name and password fields.
     */
    private static List<EditText> fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
