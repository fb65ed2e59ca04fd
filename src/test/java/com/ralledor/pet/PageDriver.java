package com.ralledor.pet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.function.BooleanSupplier;

/** Drives pages in tests the way a user does: opens them as Omni does, answers Ui's sheets, taps shown text. */
final class PageDriver {
    private PageDriver() {}

    static <T extends Activity> T open(String activitySimpleName) {
        return open(activitySimpleName, null);
    }

    static <T extends Activity> T open(String name, String section) {
        Application app = RuntimeEnvironment.getApplication();
        boolean ok = Omni.run(app, new Omni.Hit("", "", "", "page:com.ralledor.pet." + name
                + (section == null ? "" : "#" + section), 0));
        if (!ok) throw new AssertionError("Omni.run could not open " + name + ": " + toast());
        return startedActivity();
    }

    /** Builds (create/start/resume) the activity of the next started intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T startedActivity() {
        Intent i = nextStarted();
        if (i == null || i.getComponent() == null) throw new AssertionError("no activity was started: " + i);
        Class<T> cls;
        try {
            cls = (Class<T>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no such activity: " + i.getComponent().getClassName());
        }
        T a = Robolectric.buildActivity(cls, i).setup().get();
        idle();
        return a;
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Types into the latest open Ui.inputSheet and presses its OK. */
    static void type(String text) {
        Dialog d = latest();
        EditText e = find(root(d), EditText.class);
        if (e == null) throw new AssertionError("the latest dialog has no input field");
        e.setText(text);
        press(d, "ui_ok");
    }

    /** Taps the choice of the latest open Ui.pickSheet whose label contains label. */
    static void pick(String label) {
        View t = choice(root(latest()), label);
        if (t == null) throw new AssertionError("the latest pick sheet has no choice \"" + label + "\"");
        clickable(t).performClick();
        idle();
    }

    static void sheetOk() {
        press(latest(), "ui_ok");
    }

    static void sheetDanger() {
        press(latest(), "ui_danger");
    }

    static void clickInDialog(String text) {
        TextView t = withText(root(latest()), text, 1);
        if (t == null) throw new AssertionError("the latest dialog shows nothing clickable with \"" + text + "\"");
        clickable(t).performClick();
        idle();
    }

    static boolean shows(Activity a, String text) {
        idle();
        return withText(a.getWindow().getDecorView(), text, 0) != null;
    }

    /** Taps what shows text on the page; if the page has none, in the open dialog over it (where a tap would land). */
    static void click(Activity a, String text) {
        TextView t = withText(a.getWindow().getDecorView(), text, 1);
        Dialog d = ShadowDialog.getLatestDialog();
        if (t == null && d != null && d.isShowing()) t = withText(root(d), text, 1);
        if (t == null) throw new AssertionError("the page shows nothing clickable with \"" + text + "\"");
        clickable(t).performClick();
        idle();
    }

    static void longClick(Activity a, String text) {
        TextView t = withText(a.getWindow().getDecorView(), text, 2);
        if (t == null) throw new AssertionError("the page shows nothing long-pressable with \"" + text + "\"");
        up(t, true).performLongClick();
        idle();
    }

    static String toast() {
        idle();
        CharSequence s = ShadowToast.getTextOfLatestToast();
        return s == null ? null : s.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (where worker threads and NovaNet post back) until ok holds, for at most 20 s. */
    static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle();
            if (ok.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting (are the stand-ins up? run the tests under stubs/with-stubs)");
    }

    /** True when one of the overlay windows (the pet, its bubble, the panels) shows text. */
    static boolean windowShows(String text) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (withText(v, text, 0) != null) return true;
        return false;
    }

    // ───── helpers ─────

    private static Dialog latest() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new AssertionError("no open dialog");
        return d;
    }

    private static View root(Dialog d) {
        return d.getWindow().getDecorView();
    }

    private static void press(Dialog d, String tag) {
        View b = root(d).findViewWithTag(tag);
        if (b == null) throw new AssertionError("the latest dialog has no " + tag + " button");
        b.performClick();
        idle();
    }

    /** The view itself or its nearest (long-)clickable ancestor; null if none. */
    private static View up(View v, boolean longPress) {
        View x = v;
        while (x != null && !(longPress ? x.isLongClickable() : x.isClickable()))
            x = x.getParent() instanceof View ? (View) x.getParent() : null;
        return x;
    }

    private static View clickable(View v) {
        View x = up(v, false);
        if (x == null) throw new AssertionError("\"" + ((TextView) v).getText() + "\" is not clickable");
        return x;
    }

    /** First visible TextView (not an input field) whose text contains s; need 1 = a tap reaches it, 2 = a long press does. */
    private static TextView withText(View v, String s, int need) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && !(v instanceof EditText)
                && String.valueOf(((TextView) v).getText()).contains(s)
                && (need == 0 || up(v, need == 2) != null)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = withText(g.getChildAt(i), s, need);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** A pick sheet's choice: the label of one of its rows (tagged ui_title by Ui.row). */
    private static View choice(View v, String label) {
        if (v instanceof TextView && "ui_title".equals(v.getTag())
                && String.valueOf(((TextView) v).getText()).contains(label)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = choice(g.getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                V f = find(g.getChildAt(i), cls);
                if (f != null) return f;
            }
        }
        return null;
    }
}
