package com.ralledor.pet;

import android.app.admin.DeviceAdminReceiver;

/** 设备管理员：只用来一键锁屏（策略只有 force-lock，见 res/xml/device_admin.xml）。 */
public class AdminReceiver extends DeviceAdminReceiver {
}
