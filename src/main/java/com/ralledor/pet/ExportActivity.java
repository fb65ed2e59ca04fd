/*
 * Lets the user pick one of the data sets listed in Export.SETS and preview it. The chosen set is
 * then saved as a file through the system's create-document picker. preview() builds the text and
 * shows its first PREVIEW_LINES lines. save() stores the set id in pending and starts the picker.
 * onActivityResult() builds the text again and writes it as UTF-8 to the returned Uri. pending is
 * kept in the saved instance state so the answer can still be matched to a set if the activity is
 * recreated while the picker is open.
 */
package com.ralledor.pet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** 导出去：先给你看清楚每一份里装的是什么，再存成一个文件，放在你自己挑的地方。 */
public class ExportActivity extends BaseActivity {

    /**
     * Request code that onActivityResult checks, so only this picker's result leads to a write.
     */
    private static final int REQ_SAVE = 401;
    private static final int PREVIEW_LINES = 30;

    /** The set waiting for the document picker's answer. */
    private String pending;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Restores the set id saved in onSaveInstanceState.
        if (b != null) pending = b.getString("pending");
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Pal.bg());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 14);
        root.setPadding(p, p, p, Ui.dp(this, 40));
        sv.addView(root);
        setContentView(sv);
        root.addView(Ui.pageHeader(this, "导出去", "把这些数据带回去", v -> finish()));

        Ui.Card card = Ui.card(this, "能带走的几份", "点一份，先看里面装的是什么");
        // By how it is used here, s[0] is the set id, s[1] the title, s[2] the subtitle and s[3]
        // the extension.
        for (String[] s : Export.SETS) {
            card.body.addView(Ui.row(this, "csv".equals(s[3]) ? "📊" : "📄", Pal.c(0xFF4BB3FD), s[1], s[2],
                    "." + s[3], v -> preview(s[0], s[1])));
        }
        root.addView(card.root);
        root.addView(Ui.tipBlock(this, "★<b>txt</b> 是人能读的，能直接贴进备忘录；<b>csv</b> 一笔一行，用表格打开。\n"
                + "★只是读一遍抄出来，一笔都不改。文件存在哪儿由你挑，存好了再决定发给谁。"));
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("pending", pending);
    }

    /** 这一份的前几十行摆出来，确认了再去挑地方存。 */
    private void preview(String set, String title) {
        String text = Export.build(this, set);
        String[] lines = text.replace("\uFEFF", "").split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length && i < PREVIEW_LINES; i++) sb.append(lines[i]).append('\n');
        // Example: 45 lines show the first 30 followed by "……后面还有 15 行".
        if (lines.length > PREVIEW_LINES) sb.append("……后面还有 ").append(lines.length - PREVIEW_LINES).append(" 行");
        TextView body = new TextView(this);
        body.setText(sb.toString().trim());
        body.setTextSize(12);
        body.setTextColor(Pal.text());
        body.setTextIsSelectable(true);
        Ui.sheet(this, title, lines.length + " 行 · 存成 ." + Export.extOf(set), body, "存成文件", () -> save(set),
                null, null).show();
    }

    private void save(String set) {
        String ext = Export.extOf(set);
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // A csv set is offered as text/csv, and any other set as text/plain.
        i.setType("csv".equals(ext) ? "text/csv" : "text/plain");
        i.putExtra(Intent.EXTRA_TITLE, Export.nameOf(set, ext));
        // Set before launching, because the answer arrives later in onActivityResult, which needs
        // to know which set to write.
        pending = set;
        try { startActivityForResult(i, REQ_SAVE); }
        catch (Exception e) { toast("打不开存文件的地方"); }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker comes back here with nothing to write.
        if (req != REQ_SAVE || res != RESULT_OK || data == null || data.getData() == null || pending == null) return;
        Uri u = data.getData();
        // The text is rebuilt here, not copied from the preview, so the whole set is written, BOM
        // included if Export.build adds one. The stream is closed by try-with-resources.
        try (OutputStream os = getContentResolver().openOutputStream(u)) {
            // openOutputStream can return null; throwing sends that case to the same failure
            // toast.
            if (os == null) throw new IllegalStateException("no stream");
            os.write(Export.build(this, pending).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            toast("没存成：" + e.getMessage());
            // On failure pending stays set; it is cleared only after a successful write.
            return;
        }
        pending = null;
        // A failure while reporting the export is swallowed, so a file that was written still gets
        // the success toast.
        try { Bus.good(this, "export_out", 1); } catch (Exception ignored) {}
        toast("存好了。");
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
