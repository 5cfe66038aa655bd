/*
 * Item whose use hands the cast to HakaiManager. Use is refused while LegendaryAbilities holds the
 * player, while the item is on cooldown, or when HakaiManager.cast returns false.
 */
package dev.bigbang;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/** Item that starts a Hakai cast when used. */
public final class HakaiItem extends class_1792 {
    public HakaiItem(class_1793 settings) { super(settings); }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        // The same lock check as the fusion core, made before the cooldown check.
        if (player instanceof class_3222 locked && (LegendaryAbilities.casting(locked.method_5667())
                || LegendaryAbilities.reserved(locked) || LegendaryAbilities.frozen(locked)))
            return class_1271.method_22431(player.method_5998(hand));
        class_1799 stack = player.method_5998(hand);
        if (player.method_7357().method_7904(this)) return class_1271.method_22431(stack);
        // Only server players reach HakaiManager.cast; on the client this check is skipped.
        if (player instanceof class_3222 p && !HakaiManager.cast(p, hand))
            return class_1271.method_22431(stack);
        // Passes world.field_9236 as the second argument, so the same call gives different results
        // on client and server.
        return class_1271.method_29237(stack, world.field_9236);
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> lines, class_1836 context) {
        lines.add(class_2561.method_43471("tooltip.bigbang100x.hakai").method_27692(class_124.field_1076));
        lines.add(class_2561.method_43471("tooltip.bigbang100x.hakai_use").method_27692(class_124.field_1080));
    }
}
