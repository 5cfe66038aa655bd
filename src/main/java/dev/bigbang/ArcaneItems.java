/*
 * Builds and registers the mod's items: three single-stack, fireproof ability items that share
 * ArcaneItem but differ in Kind, a captured-mob item and an edible chocolate figure. The fields
 * are created when the class loads, register adds each to the item registry under its id, and
 * ability maps a Kind back to its item, which ArcaneManager uses for admission checks and
 * cooldowns.
 */
package dev.bigbang;

import net.fabricmc.fabric.api.item.v1.FabricItemSettings;
import net.minecraft.class_1792;
import net.minecraft.class_1814;
import net.minecraft.class_2378;
import net.minecraft.class_4174;
import net.minecraft.class_7923;

public final class ArcaneItems {
    public static final class_1792 GALACTIC_DONUTS = new ArcaneItem(new FabricItemSettings().maxCount(1).rarity(class_1814.field_8904).fireproof(), ArcaneManager.Kind.DONUTS);
    public static final class_1792 MAFUBA = new ArcaneItem(new FabricItemSettings().maxCount(1).rarity(class_1814.field_8904).fireproof(), ArcaneManager.Kind.MAFUBA);
    public static final class_1792 CANDY_BEAM = new ArcaneItem(new FabricItemSettings().maxCount(1).rarity(class_1814.field_8904).fireproof(), ArcaneManager.Kind.CANDY);
    public static final class_1792 CAPTURED_MOB = new CapturedMobItem(new FabricItemSettings().maxCount(1));
    /**
     * The chocolate figure restores 6 hunger with a 0.6 saturation modifier.
     */
    public static final class_1792 CHOCOLATE_FIGURE = new ChocolateFigureItem(new FabricItemSettings().maxCount(1)
            .food(new class_4174.class_4175().method_19238(6).method_19237(0.6F).method_19242()));

    /**
     * Registers each field under the mod id that other code and assets use to find it.
     */
    public static void register() {
        class_2378.method_10230(class_7923.field_41178, BigBangMod.id("galactic_donuts"), GALACTIC_DONUTS);
        class_2378.method_10230(class_7923.field_41178, BigBangMod.id("mafuba"), MAFUBA);
        class_2378.method_10230(class_7923.field_41178, BigBangMod.id("candy_beam"), CANDY_BEAM);
        class_2378.method_10230(class_7923.field_41178, BigBangMod.id("captured_mob"), CAPTURED_MOB);
        class_2378.method_10230(class_7923.field_41178, BigBangMod.id("chocolate_figure"), CHOCOLATE_FIGURE);
    }

    /**
     * The switch covers every Kind, so adding a Kind without a matching item fails to compile.
     */
    public static class_1792 ability(ArcaneManager.Kind kind) {
        return switch (kind) {
            case DONUTS -> GALACTIC_DONUTS;
            case MAFUBA -> MAFUBA;
            case CANDY -> CANDY_BEAM;
        };
    }
}
