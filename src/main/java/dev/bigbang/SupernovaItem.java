/*
 * Item whose use either sends a player back out of the shattered dimension or, anywhere else, asks
 * SupernovaManager to cast for a class_3222 player. A refused step returns method_22431 with the
 * held stack; otherwise the result is method_29237 with world.field_9236. The tooltip adds three
 * fixed lines.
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

public final class SupernovaItem extends class_1792 {
    public SupernovaItem(class_1792.class_1793 settings) { super(settings); }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        if (ShatteredEarthDimension.isDimension(world)) {
            // Inside the shattered dimension the item sends the player back instead of casting.
            return user instanceof class_3222 player && !ShatteredEarthDimension.returnPlayer(player)
                    ? class_1271.method_22431(stack) : class_1271.method_29237(stack, world.field_9236);
        }

        // When user.method_7357().method_7904(this) holds, use ends here with method_22431 and no
        // cast is tried.
        if (user.method_7357().method_7904(this)) return class_1271.method_22431(stack);
        // Only class_3222 users reach SupernovaManager.cast; other user types fall through to
        // method_29237 without casting.
        if (user instanceof class_3222 player && !SupernovaManager.cast(player)) {
            return class_1271.method_22431(stack);
        }
        return class_1271.method_29237(stack, world.field_9236);
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        // Each line is built from a fixed key and given a different class_124 style.
        tooltip.add(class_2561.method_43471("tooltip.bigbang100x.supernova").method_27692(class_124.field_1065));
        tooltip.add(class_2561.method_43471("tooltip.bigbang100x.supernova_use").method_27692(class_124.field_1080));
        tooltip.add(class_2561.method_43471("tooltip.bigbang100x.supernova_ultimate").method_27692(class_124.field_1079));
    }
}
