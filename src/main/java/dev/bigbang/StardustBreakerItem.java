/*
 * Item that starts a stardust breaker cast from its overridden method_7836 and adds one
 * translatable tooltip line.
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

public final class StardustBreakerItem extends class_1792 {
    public StardustBreakerItem(class_1792.class_1793 settings) { super(settings); }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // The cooldown is checked first, so a cooling item never reaches the cast attempt.
        if (user.method_7357().method_7904(this)) return class_1271.method_22431(stack);
        // Only a class_3222 user runs the cast, and a failed cast returns the same result as a
        // cooldown.
        if (user instanceof class_3222 p && !StardustBreakerManager.cast(p)) return class_1271.method_22431(stack);
        // Success is reported with world.field_9236 as the second argument.
        return class_1271.method_29237(stack, world.field_9236);
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> lines, class_1836 context) {
        lines.add(class_2561.method_43471("tooltip.bigbang100x.stardust_breaker").method_27692(class_124.field_1076));
    }
}
