/*
 * Item whose use, on the server, hands off to HellzoneGrenadeManager.cast after checking the item
 * cooldown, failing the use when either blocks it.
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

public final class HellzoneGrenadeItem extends class_1792 {
    public HellzoneGrenadeItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        if (player.method_7357().method_7904(this)) return class_1271.method_22431(stack);
        if (player instanceof class_3222 serverPlayer && !HellzoneGrenadeManager.cast(serverPlayer))
            return class_1271.method_22431(stack);
        // The client never calls cast and reports success; the second argument to success is the
        // world's client flag.
        return class_1271.method_29237(stack, world.field_9236);
    }

    @Override public void method_7851(class_1799 stack, class_1937 world, List<class_2561> lines, class_1836 context) {
        // Adds one translated, formatted tooltip line.
        lines.add(class_2561.method_43471("tooltip.bigbang100x.hellzone_grenade").method_27692(class_124.field_1065));
    }
}
