/*
 * Saves a raw actions list that mixes a full entry, an entry without a type, a number, a null and
 * an entry without an id. The test then checks that Actions.load keeps only the full entry instead
 * of failing the whole list.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void badEntriesAreDroppedOneByOne() {
        c.getSharedPreferences("nova_pet", Context.MODE_PRIVATE).edit().putString("actions",
                "[{\"id\":\"x\",\"type\":\"torch\"}, {\"id\":\"y\"}, 5, null, {\"type\":\"mute\"}]").commit();
        List<Shortcut> l = Actions.load(c);
        assertEquals(1, l.size());
        assertEquals("x", l.get(0).id);
    }
}
