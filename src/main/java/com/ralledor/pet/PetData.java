package com.ralledor.pet;

import android.content.Context;
import android.content.SharedPreferences;

/** 它自己：名字和毛色。名字没起过是空串（调用方就叫它噜噜），毛色交给 Ui.skinThumb。 */
public final class PetData {
    private static final String NAME = "nova_pet_pet";
    private final SharedPreferences sp;

    public PetData(Context c) {
        sp = c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String name() { return sp.getString("name", ""); }

    public String coat() { return sp.getString("coat", ""); }
}
