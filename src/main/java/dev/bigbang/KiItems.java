/*
 * Creates the four armor items, each built from its piece type and limited to stacks of one. It
 * registers them under the mod's ids and recognises them by identity.
 */
package dev.bigbang;

import net.fabricmc.fabric.api.item.v1.FabricItemSettings;
import net.minecraft.class_1738;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_7923;

public final class KiItems {
    public static final class_1792 HELMET = new KiArmorItem(class_1738.class_8051.field_41934, new FabricItemSettings().maxCount(1));
    public static final class_1792 CHESTPLATE = new KiArmorItem(class_1738.class_8051.field_41935, new FabricItemSettings().maxCount(1));
    public static final class_1792 LEGGINGS = new KiArmorItem(class_1738.class_8051.field_41936, new FabricItemSettings().maxCount(1));
    public static final class_1792 BOOTS = new KiArmorItem(class_1738.class_8051.field_41937, new FabricItemSettings().maxCount(1));

    /**
     * Each item is registered in class_7923.field_41178 under the id BigBangMod.id builds from its
     * piece name.
     */
    public static void register() {
        class_2378.method_10230(class_7923.field_41178, BigBangMod.id("helmet"), HELMET);
        class_2378.method_10230(class_7923.field_41178, BigBangMod.id("chestplate"), CHESTPLATE);
        class_2378.method_10230(class_7923.field_41178, BigBangMod.id("leggings"), LEGGINGS);
        class_2378.method_10230(class_7923.field_41178, BigBangMod.id("boots"), BOOTS);
    }

    /**
     * Compares by reference against the four instances above. KiManager.armorPieces uses this to
     * count equipped pieces.
     */
    public static boolean isArmor(class_1792 item) {
        return item == HELMET || item == CHESTPLATE || item == LEGGINGS || item == BOOTS;
    }
}
