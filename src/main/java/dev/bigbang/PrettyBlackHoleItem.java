/*
 * Routes a use of this item through the ability managers. For a class_3222 user the
 * LegendaryAbilities locks are checked first and refuse the use. Otherwise the field_9236 side
 * just reports success, and the other side calls PrettyBlackHoleManager, turning its boolean into
 * success or failure.
 */
package dev.bigbang;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

/** Begins a black hole on use, or returns from the void when sneaking inside it. */
public final class PrettyBlackHoleItem extends class_1792 {
    public PrettyBlackHoleItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        // This check runs before the field_9236 branch, so a locked class_3222 is refused with
        // method_22431 before any side is considered.
        if (player instanceof class_3222 locked && (LegendaryAbilities.casting(locked.method_5667())
            || LegendaryAbilities.reserved(locked) || LegendaryAbilities.frozen(locked))) {
            return class_1271.method_22431(player.method_5998(hand));
        }
        class_1799 stack = player.method_5998(hand);
        if (world.field_9236) return class_1271.method_22427(stack);
        class_3222 p = (class_3222) player;
        // returnFromVoid is tried only when both method_5715 and inVoid hold. If it fails, begin
        // is not tried as a fallback.
        boolean ok = p.method_5715() && PrettyBlackHoleManager.inVoid(p)
            ? PrettyBlackHoleManager.returnFromVoid(p) : PrettyBlackHoleManager.begin(p);
        return ok ? class_1271.method_22427(stack) : class_1271.method_22431(stack);
    }
}
