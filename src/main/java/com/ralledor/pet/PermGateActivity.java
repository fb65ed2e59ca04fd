/*
 * Sits between the caller and a system settings page: it opens that page, and once the user comes
 * back it returns them to CheckActivity and finishes. start refuses an intent that nothing
 * resolves. The left flag, set on pause and kept in saved state, marks that the settings page has
 * already been opened.
 */
package com.ralledor.pet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/** 去系统设置开权限的中转：打开那一页，回来时把人送回体检页，体检页再查一遍。 */
public class PermGateActivity extends BaseActivity {

    /**
     * True once this activity has been paused, meaning the settings page came in front of it.
     */
    private boolean left;

    /** Throws at once when no settings page answers the intent, so the caller can try its fallback. */
    public static void start(Activity a, Intent target) {
        if (target.resolveActivity(a.getPackageManager()) == null)
            throw new ActivityNotFoundException("这台手机没有这个设置页");
        a.startActivity(new Intent(a, PermGateActivity.class).putExtra("target", target));
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // If the activity is recreated after that point, the settings page is not opened a second
        // time.
        left = s != null && s.getBoolean("left");
        if (left) return;
        Intent target = getIntent().getParcelableExtra("target");
        try {
            startActivity(target);
        } catch (Exception e) {
            Toast.makeText(this, "打不开设置页：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        left = true;
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("left", left);
    }

    @Override protected void onResume() {
        super.onResume();
        // The first resume after onCreate comes before any pause, so the activity stays put until
        // the user returns from settings.
        if (!left) return;
        // Back from the settings page: CheckActivity rescans in its own onResume.
        startActivity(new Intent(this, CheckActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
