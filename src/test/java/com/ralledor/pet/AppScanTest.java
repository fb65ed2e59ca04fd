package com.ralledor.pet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppScanTest {

    @Test
    public void everyBuiltinIsSearchableByItsActionsLabel() {
        boolean alarm = false;
        for (Omni.Hit h : Omni.staticHits(RuntimeEnvironment.getApplication())) {
            // A token tokenLabel does not know would show as its raw "__" id.
            assertFalse(h.title, h.title.startsWith("__"));
            if ("__alarm".equals(h.token) && "叫我起来（闹钟）".equals(h.title)) alarm = true;
        }
        assertTrue(alarm);
    }
}
