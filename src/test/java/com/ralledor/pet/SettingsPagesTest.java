/*
 * Drives the settings, reminder and quick-note pages and the permission gate through PageDriver,
 * then checks what each step left in Prefs, Crash, Note or the queue of started activities. Every
 * check reads the stores again from the shared Application, so a test sees what the page wrote
 * rather than what the page shows.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 设置、权限中转、提醒和两个随手记的小弹窗。 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void darkAppearanceRedrawsThePageDark() {
        Activity a = PageDriver.open("SettingsActivity");
        PageDriver.click(a, "浅色 / 深色");
        PageDriver.pick("深色");
        assertEquals(Pal.DARK, new Prefs(app).themeMode());
        assertTrue(Pal.dark());
        View root = a.findViewById(android.R.id.content);
        // The page's first content child carries the theme background as a ColorDrawable, so
        // matching it to Pal.bg() proves the open page was redrawn and not only that the choice
        // was saved.
        assertEquals(Pal.bg(), ((ColorDrawable) ((android.view.ViewGroup) root).getChildAt(0).getBackground()).getColor());
        // Puts the theme back to light and reapplies it, so the dark mode does not carry over
        // through Prefs and Pal into later tests.
        new Prefs(app).themeMode(Pal.LIGHT);
        Pal.apply(app);
    }

    @Test public void crashNotificationShowsTheLogAndClearsIt() {
        Crash.soft(app, "测试这一步", new IllegalStateException("坏了"));
        // The show_crash extra makes the page open with the saved crash log on it.
        Activity a = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("show_crash", true)).setup().get();
        assertTrue(PageDriver.shows(a, "坏了"));
        PageDriver.click(a, "清掉日志");
        assertNull(Crash.read(app));
        assertFalse(PageDriver.shows(a, "坏了"));
    }

    @Test public void gateThrowsWhenNoSettingsPageAnswers() {
        Activity a = Robolectric.buildActivity(CheckActivity.class).setup().get();
        try {
            PermGateActivity.start(a, new Intent("com.ralledor.pet.NO_SUCH_SETTINGS"));
            fail("a page that can't open must throw at once");
        } catch (ActivityNotFoundException expected) {
            // The throw has to come before anything is queued as started, so no blank page opens.
            assertNull(PageDriver.nextStarted());
        }
    }

    @Test public void remindSwitchesTheSittingNudgeOn() {
        Activity a = PageDriver.open("RemindActivity");
        PageDriver.click(a, "坐久了叫我起来");
        assertTrue(new Prefs(app).sitOn());
        PageDriver.click(a, "坐满多久");
        PageDriver.pick("45 分钟");
        assertEquals(45, new Prefs(app).sitMin());
    }

    @Test public void emptyQuickNoteStoresNothing() {
        Robolectric.buildActivity(QuickNoteActivity.class).setup();
        // A whitespace-only entry must leave the note list empty.
        PageDriver.type("   ");
        assertTrue(Note.list(app).isEmpty());
        // A second page instance takes the real note; the size check then proves the blank entry
        // left no row of its own.
        Robolectric.buildActivity(QuickNoteActivity.class).setup();
        PageDriver.type("买牛奶");
        assertEquals("买牛奶", Note.list(app).get(0).text);
        assertFalse(Note.list(app).size() > 1);
    }
}
