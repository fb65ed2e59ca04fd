package com.ralledor.pet;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

/** 截图入口：没有自己的界面。保活助手连着就让它直接截，否则先问系统要一次录屏许可再交给截图服务。 */
public class ShotActivity extends BaseActivity {
    private static final int REQ_CAPTURE = 7301;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Recreated after a rotation: the consent is still open and its result comes back here.
        if (b != null) return;
        // takeScreenshot returns false when the helper is off or the system is older than API 30.
        if (AliveService.connected() && mayCapture() && AliveService.takeScreenshot()) {
            finish();
            return;
        }
        try {
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mpm.createScreenCaptureIntent(), REQ_CAPTURE);
        } catch (Exception e) {
            Toast.makeText(this, "这台手机不让截图：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /** Whether the system granted the helper the screenshot capability, which its xml config must declare. */
    private boolean mayCapture() {
        if (Build.VERSION.SDK_INT < 30) return false;
        AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        for (AccessibilityServiceInfo i : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK))
            if (getPackageName().equals(i.getResolveInfo().serviceInfo.packageName))
                return (i.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_TAKE_SCREENSHOT) != 0;
        return false;
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_CAPTURE) return;
        if (res == RESULT_OK && data != null) {
            try {
                startForegroundService(new Intent(this, ShotService.class).putExtra("code", res).putExtra("data", data));
            } catch (Exception e) {
                Toast.makeText(this, "截图没起来：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "没允许录屏，这次就不截了", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
