package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void restoringABackupBringsBackEveryKindOfValueAndDropsNewerData() {
        SharedPreferences sp = c.getSharedPreferences("nova_pet_test", Context.MODE_PRIVATE);
        sp.edit().putString("name", "豆豆").putInt("n", 3).putLong("at", 5_000_000_000L)
                .putFloat("f", 1.5f).putBoolean("b", true)
                .putStringSet("set", Collections.singleton("x")).commit();
        byte[] b = Backup.exportBytes(c);
        // Readable in a text editor.
        assertTrue(new String(b, StandardCharsets.UTF_8).contains("豆豆"));

        sp.edit().putString("name", "换了").remove("n").commit();
        SharedPreferences later = c.getSharedPreferences("nova_pet_later", Context.MODE_PRIVATE);
        later.edit().putInt("x", 1).commit();
        assertTrue(Backup.importBytes(c, b));

        assertEquals("豆豆", sp.getString("name", null));
        assertEquals(3, sp.getInt("n", 0));
        assertEquals(5_000_000_000L, sp.getLong("at", 0));
        assertEquals(1.5f, sp.getFloat("f", 0), 0);
        assertTrue(sp.getBoolean("b", false));
        assertEquals(Collections.singleton("x"), sp.getStringSet("set", null));
        assertFalse(later.contains("x"));
    }

    @Test
    public void olderJsonBackupsAreReadAndOtherFilesChangeNothing() {
        SharedPreferences sp = c.getSharedPreferences("nova_pet_test", Context.MODE_PRIVATE);
        sp.edit().putString("name", "现在的").putLong("at", 1L).commit();

        assertFalse(Backup.importBytes(c, "就是一段话".getBytes(StandardCharsets.UTF_8)));
        assertFalse(Backup.importBytes(c, "{\"other_app\":{\"name\":\"x\"}}".getBytes(StandardCharsets.UTF_8)));
        assertFalse(Backup.importBytes(c, null));
        assertEquals("现在的", sp.getString("name", null));

        // The old form keeps plain values; a number goes back as the type the key has now.
        assertTrue(Backup.importBytes(c, "{\"nova_pet_test\":{\"name\":\"旧的\",\"at\":7}}"
                .getBytes(StandardCharsets.UTF_8)));
        assertEquals("旧的", sp.getString("name", null));
        assertEquals(7L, sp.getLong("at", 0));
    }

    @Test
    public void backupToPhoneAsksForAFolderAndAFolderItCannotUseIsNotKept() {
        Activity a = PageDriver.open("BackupActivity");
        PageDriver.click(a, "现在备份到手机");
        Intent ask = PageDriver.nextStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());

        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments")));
        assertTrue(PageDriver.shows(a, "没选成"));
        assertFalse(LuluStore.hasDir(c));
    }
}
