package com.ralledor.pet;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Test
    public void openUidWhileResumedAndSendingNeedsLogin() {
        Application app = RuntimeEnvironment.getApplication();
        new Prefs(app).npDraft(7, "在吗");
        NovaMsg.openChat(app, 7, "小周", 0);
        ActivityController<ChatActivity> c =
                Robolectric.buildActivity(ChatActivity.class, PageDriver.nextStarted()).setup();
        assertEquals(7, ChatActivity.openUid());
        // The kept draft is the typed text; NovaReply refuses it without a login.
        PageDriver.click(c.get(), "发送");
        assertEquals("请先登录", PageDriver.toast());
        c.pause();
        assertEquals(0, ChatActivity.openUid());
    }
}
