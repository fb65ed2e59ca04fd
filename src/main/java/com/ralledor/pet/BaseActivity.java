package com.ralledor.pet;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

/** 所有页面的底座：先按设置里的外观模式换好色板，再让页面搭视图，窗口跟着页面底色。 */
public class BaseActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        // Before super.onCreate, so every view the page builds afterwards reads the current palette.
        Pal.apply(this);
        super.onCreate(b);
        Window w = getWindow();
        if (w == null) return;
        // Translucent popups (QuickTalk, QuickTodo) paint their own dimmed backdrop; leave their
        // window alone.
        boolean translucent = false;
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try { translucent = a.getBoolean(0, false); } finally { a.recycle(); }
        if (translucent) return;
        w.setBackgroundDrawable(new ColorDrawable(Pal.bg()));
    }
}
