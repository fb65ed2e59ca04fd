package com.ralledor.pet;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

/** 记一笔：金额、分类、备注三下记进账本，记完就关。 */
public class QuickLedgerActivity extends BaseActivity {

    /** The sheet on screen; when it closes and no next sheet took its place, the popup ends. */
    private Dialog open;
    private long cents;
    private int cat;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        show(Ui.inputSheet(this, "💸 记一笔", Ledger.brief(this), "多少钱，比如 25.5", "", t -> {
            try { cents = Math.round(Double.parseDouble(t.trim()) * 100); } catch (Exception e) { cents = 0; }
            if (cents <= 0) { Toast.makeText(this, "金额没看懂，再记一次吧", Toast.LENGTH_SHORT).show(); return; }
            show(Ui.pickSheet(this, Ledger.fmt(cents) + " 花在哪儿", "", Ledger.CAT_EM, Ledger.CAT, null, i -> {
                cat = i;
                show(Ui.inputSheet(this, Ledger.CAT_EM[i] + " " + Ledger.CAT[i], "备注可以空着", "比如：午饭", "", n -> {
                    Ledger.add(this, cents, cat, n);
                    Toast.makeText(this, "记下了 · " + Ledger.brief(this), Toast.LENGTH_SHORT).show();
                }));
            }));
        }));
    }

    private void show(Dialog d) {
        open = d;
        // Posted, so a sheet that opens the next one from its button is already replaced here.
        d.setOnDismissListener(x -> getWindow().getDecorView().post(() -> { if (open == d) finish(); }));
        d.show();
    }
}
