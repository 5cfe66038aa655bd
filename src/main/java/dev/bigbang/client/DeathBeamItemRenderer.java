/*
 * Draws the multi death beam item through the shared ability model at index 3.
 */
package dev.bigbang.client;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

public final class DeathBeamItemRenderer {
    public static void render(class_811 mode, class_4587 matrices, class_4597 consumers) {
        AbilityItemModels.render(3, mode, matrices, consumers);
    }
}
