/*
 * Shows a bottom sheet over a dimmed backdrop where the user types one line, gets an answer from
 * Talk.reply, and has that answer sent to PetService as a SAY action. onCreate builds the whole
 * view tree in code. send() shows the answer and arms a timed finish() through the main-thread
 * handler, held in dismiss. Every path that leaves the screen or starts a new countdown calls
 * cancelDismiss() first, so at most one finish is pending at a time.
 */
package com.ralledor.pet;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 快速说一句的面板。
 *
 * <p>半透明叠在上方，点空白就收好；说完后回答显示一会儿自动收起。想坐下好好说，下方有「坐下来聊」入口。</p>
 */
public class QuickTalkActivity extends BaseActivity {

    /**
     * Bound to the main looper so the posted dismiss runnable calls finish() on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView answer;
    private EditText input;

    /** 倒计时收好；发新一句 / 点坐下来聊时也要随之作废。 */
    private Runnable dismiss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.BOTTOM);
        wrap.setBackgroundColor(0x66000000);
        // Tapping the dimmed area closes the sheet; the sheet is made clickable so taps on it are
        // consumed and never reach this listener.
        wrap.setOnClickListener(v -> finish());

        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Pal.bg());
        // Eight radii as x/y pairs for top-left, top-right, bottom-right and bottom-left: only the
        // top corners are rounded, since the sheet is pinned to the bottom edge.
        bg.setCornerRadii(new float[]{Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), 0, 0, 0, 0});
        sheet.setBackground(bg);
        int p = Ui.dp(this, 16);
        sheet.setPadding(p, p, p, p);
        sheet.setClickable(true);
        wrap.addView(sheet, new LinearLayout.LayoutParams(-1, -2));

        setContentView(wrap);

        TextView title = new TextView(this);
        title.setText("💬 跟噜噜说句话");
        title.setTextSize(16);
        title.setTextColor(Pal.c(0xFF2B3850));
        title.getPaint().setFakeBoldText(true);
        sheet.addView(title);

        answer = new TextView(this);
        answer.setTextSize(14.5f);
        answer.setTextColor(Pal.text());
        answer.setLineSpacing(Ui.dp(this, 3), 1.05f);
        // Stays hidden until the first reply arrives in send().
        answer.setVisibility(View.GONE);
        GradientDrawable ag = new GradientDrawable();
        ag.setCornerRadius(Ui.dp(this, 12));
        ag.setColor(Pal.c(0xFFE8F1FB));
        answer.setBackground(ag);
        int ap = Ui.dp(this, 11);
        answer.setPadding(ap, ap, ap, ap);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2);
        alp.topMargin = Ui.dp(this, 10);
        sheet.addView(answer, alp);

        input = new EditText(this);
        input.setHint("今天怎么样 / 喝了一杯水 / 花了 20 / 我要专心了…");
        input.setHintTextColor(Pal.c(0xFFB4C0CE));
        input.setTextColor(Pal.c(0xFF2B3850));
        input.setTextSize(15);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setBackground(null);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        int ep = Ui.dp(this, 8);
        input.setPadding(0, ep, 0, ep);
        sheet.addView(input, new LinearLayout.LayoutParams(-1, -2));

        // The keyboard's send key goes through the same send() as the 说 button; other editor
        // actions return false and keep their default handling.
        input.setOnEditorActionListener((v, id, ev) -> {
            if (id == EditorInfo.IME_ACTION_SEND) { send(); return true; }
            return false;
        });

        LinearLayout tail = new LinearLayout(this);
        tail.setOrientation(LinearLayout.HORIZONTAL);
        tail.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.topMargin = Ui.dp(this, 10);
        sheet.addView(tail, tlp);

        TextView more = Ui.pill(this, "坐下来聊", false);
        more.setOnClickListener(v -> {
            // Drops any pending auto-close before handing over to TalkActivity and finishing.
            cancelDismiss();
            startActivity(new Intent(this, TalkActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        });
        tail.addView(more);

        View space = new View(this);
        // Zero width with weight 1 takes the leftover width, pushing the 说 button to the right end
        // of the row.
        tail.addView(space, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView go = new TextView(this);
        go.setText("说");
        go.setTextSize(15);
        go.setTextColor(0xFFFFFFFF);
        go.setGravity(Gravity.CENTER);
        GradientDrawable og = new GradientDrawable();
        og.setCornerRadius(Ui.dp(this, 12));
        og.setColor(Pal.accent());
        go.setBackground(og);
        tail.addView(go, new LinearLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 42)));
        go.setOnClickListener(v -> send());

        // Opens with the keyboard showing and resizes the window for it, so the bottom-aligned
        // sheet sits above the keyboard.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        input.requestFocus();
    }

    private void cancelDismiss() {
        if (dismiss != null) { handler.removeCallbacks(dismiss); dismiss = null; }
    }

    private void send() {
        String text = String.valueOf(input.getText()).trim();
        // Blank or whitespace-only input only shows a toast; nothing is sent and any running
        // countdown is left as it is.
        if (text.isEmpty()) { Toast.makeText(this, "还没说话呢", Toast.LENGTH_SHORT).show(); return; }
        // Cleared before the reply is built, so the user can type the next line straight away.
        input.setText("");

        Talk.Reply r = Talk.reply(this, text);
        answer.setText(r.text);
        answer.setVisibility(View.VISIBLE);

        // If starting the service throws, the reply stays on screen and the exception message
        // appears in a toast; the countdown is still armed below.
        try {
            startService(new Intent(this, PetService.class)
                    .setAction("com.ralledor.pet.SAY")
                    .putExtra("text", r.text));
        } catch (Exception e) {
            Toast.makeText(this, "念不出来：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Removing the previous runnable first means a new reply restarts the countdown instead of
        // an older one closing the sheet early.
        cancelDismiss();
        // Delay example: a 40-character reply waits 40 × 55 + 2600 = 4800 ms; from 117 characters
        // up the sum passes 9000 and the cap applies.
        dismiss = () -> finish();
        // 回答越长停留越久，最多 9 秒
        handler.postDelayed(dismiss, Math.min(9000, r.text.length() * 55L + 2600));
    }

    /**
     * Removes a still-pending finish so it cannot run after the activity is destroyed.
     */
    @Override
    protected void onDestroy() { cancelDismiss(); super.onDestroy(); }
}
