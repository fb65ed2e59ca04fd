package com.ralledor.pet;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.widget.Toast;

/** 截图入口：没有自己的界面。保活助手连着就让它直接截，否则先问系统要一次录屏许可再交给截图服务。 */
public class ShotActivity extends BaseActivity {
    private static final int REQ_CAPTURE = 7301;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // takeScreenshot returns false when the helper is off or the system is older than API 30.
        if (AliveService.connected() && AliveService.takeScreenshot()) {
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
