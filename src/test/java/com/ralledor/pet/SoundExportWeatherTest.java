/*
 * Checks three pages: a sound toggles on and off, an export writes exactly what Export.build
 * produces into the file the user picks, and the weather page shows its cached card. The weather
 * test also checks that a failed refresh adds an error line but keeps the cached card.
 */
package com.ralledor.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The pages that play a sound, write a file the user picks, and show the weather Weather holds. */
@RunWith(RobolectricTestRunner.class)
public class SoundExportWeatherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void soundPlaysOneSoundAndStopsIt() throws Exception {
        Activity a = PageDriver.open("SoundActivity");
        try {
            PageDriver.click(a, "下雨");
            // current() gives the playing sound, and -1 once nothing is playing.
            assertEquals(Sound.RAIN, Sound.current());
            PageDriver.click(a, "下雨");
            // The generator thread lets go of the sound right after it is told to stop.
            for (int i = 0; i < 100 && Sound.current() >= 0; i++) Thread.sleep(20);
            assertEquals(-1, Sound.current());
        } finally {
            // Stops the sound even when an assertion fails, so no generator keeps running into
            // later tests.
            Sound.stop();
        }
    }

    @Test
    public void exportWritesTheChosenSetToThePickedFile() throws Exception {
        Ledger.add(app, 2500, Ledger.C_FOOD, "午饭");
        Activity a = PageDriver.open("ExportActivity");
        PageDriver.click(a, "流水账");
        // Choosing the ledger set and confirming makes the page ask for a new document whose
        // suggested name ends in .csv.
        PageDriver.sheetOk();
        ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, f.intent.getAction());
        assertTrue(f.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(".csv"));

        Uri u = Uri.parse("content://com.example.docs/document/1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Registers this stream under the Uri first, so whatever the page writes after the pick
        // lands in out.
        shadowOf(app.getContentResolver()).registerOutputStream(u, out);
        shadowOf(a).receiveResult(f.intent, Activity.RESULT_OK, new Intent().setData(u));
        String written = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // The written text must match Export.build for the ledger set byte for byte, decoded as
        // UTF-8.
        assertEquals(Export.build(app, "ledger"), written);
        assertTrue(written.contains("午饭"));
    }

    @Test
    public void weatherShowsTheCacheAndItsErrorLineWithoutNetwork() throws Exception {
        Weather.Data d = new Weather.Data();
        d.ok = true;
        d.code = 61;
        d.temp = 18;
        d.card = "📍杭州 🌧 有雨\n现在 18°C";
        // The cached reading is one hour old.
        d.at = System.currentTimeMillis() - 3_600_000L;
        Prefs p = new Prefs(app);
        // Both the card text and the JSON are stored, so the page can show them without fetching.
        p.saveWeather(d.card, "🌧 杭州 有雨 18°C");
        p.wxJson(d.toJson());

        Activity a = PageDriver.open("WeatherActivity");
        assertTrue(PageDriver.shows(a, "有雨 18°C"));
        assertTrue(PageDriver.shows(a, "📍杭州"));

        // Every https request goes to a closed local port, so each fetch fails at once.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            PageDriver.click(a, "刷新");
            // Waits up to 200 × 25 ms, about 5 seconds, for the failure line.
            for (int i = 0; i < 200 && !PageDriver.shows(a, "没取到"); i++) Thread.sleep(25);
            assertTrue(PageDriver.shows(a, "没取到天气"));
            // After the failure, the cached reading stays on the page.
            assertTrue(PageDriver.shows(a, "有雨 18°C"));
        } finally {
            // Clears the proxy settings so later tests reach the network normally.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
