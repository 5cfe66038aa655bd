/*
 * Draws the Final Explosion item with the RefinedRelicMaterial shader instead of a baked model,
 * and does nothing until that shader is loaded. It flushes buffered geometry, sets depth, blend
 * and cull state, draws, then restores state in a finally block so a failed draw leaves no state
 * behind.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_277;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_757;
import net.minecraft.class_811;

/** Draws the Final Explosion item with the refined relic material. */
public final class FinalExplosionItemRenderer {
    /**
     * Used only in the finally block as part of restoring state after the custom draw.
     */
    private static final class_277 RESET = new class_277();

    public static void render(class_811 mode, class_4587 m, class_4597 consumers) {
        if (RefinedRelicMaterial.shader == null) return;
        // Flushes pending batched vertices first so they are drawn before this direct draw.
        if (consumers instanceof class_4597.class_4598 immediate) immediate.method_22993();
        class_310 client = class_310.method_1551();
        // Animation time in seconds at 20 ticks per second, including the partial tick; zero with
        // no world.
        float time = client.field_1687 == null ? 0F : (client.field_1687.method_8510() + client.method_1488()) / 20F;
        m.method_22903();
        m.method_22904(0.5, 0.5, 0.5);
        // These two display modes draw the item at 78 percent size.
        if (mode == class_811.field_4322 || mode == class_811.field_4321)
            m.method_22905(0.78F, 0.78F, 0.78F);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        try {
            RefinedRelicMaterial.draw("final_explosion_relic", m, time);
        } finally {
            m.method_22909();
            RESET.method_1244();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
    }
}
