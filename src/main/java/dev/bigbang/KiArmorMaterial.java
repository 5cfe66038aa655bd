/*
 * Supplies the fixed material values behind the four armor items in KiItems as a single-constant
 * enum, so every piece shares one instance.
 */
package dev.bigbang;

import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_1802;
import net.minecraft.class_1856;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

public enum KiArmorMaterial implements class_1741 {
    INSTANCE;

    /**
     * Values are keyed by the piece type KiItems passes to each item. The chestplate's type gets
     * the largest figure in this table (720) and in the next one (8).
     */
    @Override public int method_48402(class_1738.class_8051 type) { return switch (type) {
        case field_41934 -> 495; case field_41935 -> 720; case field_41936 -> 675; case field_41937 -> 585;
    }; }
    @Override public int method_48403(class_1738.class_8051 type) { return switch (type) {
        case field_41934 -> 3; case field_41935 -> 8; case field_41936 -> 6; case field_41937 -> 3;
    }; }
    @Override public int method_7699() { return 18; }
    @Override public class_3414 method_7698() { return class_3417.field_21866; }
    @Override public class_1856 method_7695() { return class_1856.method_8091(class_1802.field_27063); }
    @Override public String method_7694() { return "bigbang100x:saiyan"; }
    @Override public float method_7700() { return 3.0F; }
    @Override public float method_24355() { return 0.1F; }
}
