/*
 * Shows one note input sheet over the current screen. When Note.add returns null, a "还没写呢" toast
 * appears. Any dismissal of the sheet finishes the activity.
 */
package com.ralledor.pet;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

/** 便签输入框：任何界面甩一下就弹出来，写完一条就回到刚才的界面。 */
public class QuickNoteActivity extends BaseActivity {

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Dialog d = Ui.inputSheet(this, "📝 记一条便签", Note.summary(this), "想到什么写什么…", "", t -> {
            if (Note.add(this, t) == null) { Toast.makeText(this, "还没写呢", Toast.LENGTH_SHORT).show(); return; }
            Toast.makeText(this, "记下了 📝", Toast.LENGTH_SHORT).show();
        });
        // Whichever way the sheet closes, the popup goes with it.
        d.setOnDismissListener(x -> finish());
        d.show();
    }
}
