/*
 * Draws the gauntlet item with the relic material instead of a regular item model, animated by
 * world time in seconds. It flushes pending buffered geometry, sets depth and culling state, and
 * undoes that set-up in a finally block even when the draw throws.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_277;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_811;

/** Builtin item renderer drawing the gauntlet with the relic material. */
public final class DragonFistItemRenderer {
    private static final class_277 RESET = new class_277();
    public static void render(class_811 mode, class_4587 m, class_4597 consumers) {
        if (RefinedRelicMaterial.shader == null) return;
        // Buffered geometry from earlier draws is flushed first so it is not drawn under the
        // material's state.
        if (consumers instanceof class_4597.class_4598 immediate) immediate.method_22993();
        class_310 mc = class_310.method_1551();
        // World ticks plus partial tick over 20: tick 40 with delta .5 gives 2.025; 0 with no
        // world.
        float time = mc.field_1687 == null ? 0f : (mc.field_1687.method_8510() + mc.method_1488()) / 20f;
        m.method_22903(); m.method_22904(.5, .5, .5);
        if (mode == class_811.field_4322 || mode == class_811.field_4321)
            m.method_22905(.84f, .84f, .84f);
        m.method_22907(class_7833.field_40714.rotationDegrees(-10f));
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(true); RenderSystem.disableBlend(); RenderSystem.disableCull();
        try { RefinedRelicMaterial.draw("dragon_fist_gauntlet", m, time); }
        finally {
            // Restore the render state changed for the material draw.
            m.method_22909(); RESET.method_1244(); RenderSystem.enableCull(); RenderSystem.depthMask(true); RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
    }
}
