package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 它自己：名字和毛色。名字没起过是空串（调用方就叫它噜噜），毛色交给 Ui.skinThumb。
 *
 * 存在 SharedPreferences 文件 nova_pet_pet 的两个字符串键 name、coat 里。
 * 本类只读不写；恢复备份（Backup.importBytes）时这两个键会随整个文件写回。
 */
public final class PetData {
    private static final String NAME = "nova_pet_pet";
    private final SharedPreferences sp;

    public PetData(Context c) {
        sp = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 起的名字；没起过是空串，由调用方换成「噜噜」。 */
    public String name() { return sp.getString("name", ""); }

    /** 毛色：颜色名或 #RRGGBB；空串 = 默认毛色（怎么上色见 Ui.coatColor）。 */
    public String coat() { return sp.getString("coat", ""); }
}
