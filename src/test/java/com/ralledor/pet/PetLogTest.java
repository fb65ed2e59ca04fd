/*
 * Checks that the pet log's day history runs from a stored first day to today, oldest first, with
 * calendar months counted from one, and that events recorded today are counted on the last day. It
 * sets the log's first day to two days back, records two good habit events through Bus, then reads
 * the history, the count of days together, and the weekly streak.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PetLogTest {

    @Test
    public void historyHasOneDayPerCalendarDayOldestFirstWithOneBasedMonths() {
        Context c = RuntimeEnvironment.getApplication();
        LocalDate today = LocalDate.now();
        // The first day is stored as yyyyMMdd (BASIC_ISO_DATE) before any event, so the history
        // covers three days: today minus 2, today minus 1, and today. commit() writes
        // synchronously, so the reads below see it.
        c.getSharedPreferences("nova_pet_log", Context.MODE_PRIVATE).edit()
                .putString("first", today.minusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE)).commit();
        Bus.good(c, Bus.E_HABIT, 0);
        Bus.good(c, Bus.E_HABIT, 0);

        List<PetLog.Day> h = new PetLog(c).history();
        assertEquals(3, h.size());
        LocalDate first = today.minusDays(2);
        assertEquals(first.getMonthValue(), h.get(0).month);
        assertEquals(first.getDayOfMonth(), h.get(0).day);
        // Nothing was recorded two days back, so the oldest day is not active.
        assertFalse(h.get(0).active());
        PetLog.Day last = h.get(2);
        assertEquals(today.getYear(), last.year);
        assertEquals(today.getMonthValue(), last.month);
        assertEquals(today.getDayOfMonth(), last.day);
        assertEquals(2, last.plays);
        // The count includes both ends: the two days back plus today make 3.
        assertEquals(3, new PetLog(c).daysTogether());
        // Weekly reads the tail as the newest days and counts the streak back from it.
        assertEquals(1, Weekly.stat(c, 7).streak);
    }
}
