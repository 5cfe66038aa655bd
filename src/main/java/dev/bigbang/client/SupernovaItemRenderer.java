/*
 * Renders the supernova focus item with the RefinedRelicMaterial shader instead of a baked model,
 * under a slow time-driven sway, and restores render state afterwards; nothing is drawn until that
 * shader exists.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_277;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_811;

public final class SupernovaItemRenderer implements BuiltinItemRendererRegistry.DynamicItemRenderer {
    private static final class_277 RESET = new class_277();

    @Override
    public void render(class_1799 stack, class_811 mode, class_4587 matrices,
                       class_4597 source, int light, int overlay) {
        if (RefinedRelicMaterial.shader == null) return;
        if (source instanceof class_4597.class_4598 shared) {
            shared.method_22993();
        }
        class_310 minecraft = class_310.method_1551();
        // Seconds from world time plus the partial tick, e.g. 200 and 0.5 give 10.025; zero
        // without a world.
        float age = minecraft.field_1687 == null ? 0F
                : (minecraft.field_1687.method_8510() + minecraft.method_1488()) / 20F;

        matrices.method_22903();
        matrices.method_22904(0.5D, 0.5D, 0.5D);
        // Every mode except field_4317 sways by at most 2 degrees, one cycle per 2π/0.6, about
        // 10.5 seconds.
        if (mode != class_811.field_4317) {
            matrices.method_22907(class_7833.field_40716.rotationDegrees((float) Math.sin(age * 0.6D) * 2F));
        }
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();

        // The finally block pops the matrix and restores cull, depth mask, blend and shader even
        // if drawing throws, so later rendering starts from known state.
        try {
            RefinedRelicMaterial.draw("supernova_focus", matrices, age);
        } finally {
            matrices.method_22909();
            RESET.method_1244();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
    }
}
