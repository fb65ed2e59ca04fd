package com.ralledor.pet;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** 消息通知上的「回复」和快捷短语：不进 app 直接回给对方，结果再弹一条通知。 */
public class ReplyReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent in) {
        final int uid = in.getIntExtra("uid", 0);
        final String nick = in.getStringExtra("nick");
        final int rel = in.getIntExtra("rel", 0);
        String say = in.getStringExtra("say");
        if (say == null) {
            Bundle r = RemoteInput.getResultsFromIntent(in);
            CharSequence typed = r == null ? null : r.getCharSequence("nova_reply_text");
            say = typed == null ? "" : typed.toString();
        }
        final String text = say;
        final Context app = ctx.getApplicationContext();
        final PendingResult pr = goAsync();
        NovaReply.send(app, uid, text, true, (ok, msg, id) -> {
            NovaPush.showSent(app, uid, nick, rel, text, ok, ok ? null : msg);
            pr.finish();
        });
    }
}
