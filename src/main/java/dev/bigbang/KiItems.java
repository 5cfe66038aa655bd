package dev.bigbang;

import net.minecraft.class_1792;
import net.minecraft.class_1802;

/**
 * Armor handles for KiManager. isArmor decides which equipped items count toward armor pieces.
 */
public final class KiItems {
    public static final class_1792 HELMET = class_1802.field_8162;
    public static final class_1792 CHESTPLATE = class_1802.field_8162;
    public static final class_1792 LEGGINGS = class_1802.field_8162;
    public static final class_1792 BOOTS = class_1802.field_8162;

    public static void register() {
    }

    public static boolean isArmor(class_1792 item) {
        return false;
    }
}
