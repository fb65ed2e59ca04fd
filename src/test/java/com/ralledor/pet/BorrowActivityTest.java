package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BorrowActivityTest {

    @Test public void lendsThroughTheTwoFields() {
        Activity a = PageDriver.open("BorrowActivity");
        View root = a.getWindow().getDecorView();
        field(root, "是什么").setText("伞");
        field(root, "给谁了").setText("小王");
        PageDriver.click(a, "借出去了");
        assertEquals(1, Borrow.outList(a).size());
        assertEquals("小王", Borrow.outList(a).get(0).who);
        assertTrue(PageDriver.shows(a, "在 小王 那儿"));
    }

    private static EditText field(View v, String hint) {
        if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith(hint)) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) return e;
            }
        return null;
    }
}
