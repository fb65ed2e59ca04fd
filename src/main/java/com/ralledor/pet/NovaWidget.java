package com.ralledor.pet;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

/** 桌面小部件：写着噜噜（起了名字就写名字），点一下打开噜噜。 */
public class NovaWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        String name = "噜噜";
        try {
            String n = new PetData(c).name();
            if (n != null && !n.isEmpty()) name = n;
        } catch (Exception ignored) {}
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.nova_widget);
        v.setTextViewText(R.id.nova_widget_text, name);
        Intent open = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        if (open != null) {
            v.setOnClickPendingIntent(R.id.nova_widget_text, PendingIntent.getActivity(c, 7401, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        for (int id : ids) m.updateAppWidget(id, v);
    }

    /** 请桌面把它钉上；桌面不支持就教人自己拖。 */
    public static void requestAdd(Context c) {
        boolean asked = false;
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            if (m != null && m.isRequestPinAppWidgetSupported())
                asked = m.requestPinAppWidget(new ComponentName(c, NovaWidget.class), null, null);
        } catch (Exception ignored) {}
        Toast.makeText(c, asked ? "在弹出来的框里点「添加」，噜噜就在桌面上了"
                : "这个桌面不让直接放：长按桌面空白处 → 小部件 → 找到噜噜，拖出来",
                Toast.LENGTH_LONG).show();
    }
}
