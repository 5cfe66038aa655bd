package dev.bigbang;

import net.minecraft.class_1792;
import net.minecraft.class_1802;

public final class ArcaneItems {
    public static final class_1792 GALACTIC_DONUTS = class_1802.field_8162;
    public static final class_1792 MAFUBA = class_1802.field_8162;
    public static final class_1792 CANDY_BEAM = class_1802.field_8162;
    public static final class_1792 CAPTURED_MOB = class_1802.field_8162;
    public static final class_1792 CHOCOLATE_FIGURE = class_1802.field_8162;

    public static void register() {}

    /**
     * This item's cooldown gates the kind. start checks admission against it and sets the cooldown
     * on it.
     */
    public static class_1792 ability(ArcaneManager.Kind kind) {
        return switch (kind) {
            case DONUTS -> GALACTIC_DONUTS;
            case MAFUBA -> MAFUBA;
            case CANDY -> CANDY_BEAM;
        };
    }
}
