/*
 * Gives one render layer per draw mode, each drawn with the arcane_chocolate core shader.
 * initialize registers that shader and stores the loaded program in shader, which each layer's
 * setup reads when it draws.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_1921;
import net.minecraft.class_277;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_5944;

/** Render layer drawn with the custom arcane chocolate core shader, one per draw mode. */
public final class ArcaneChocolateMaterial extends class_1921 {
    public static class_5944 shader;
    private static final class_277 RESET = new class_277();
    private static final Map<class_293.class_5596, class_1921> LAYERS = new EnumMap<>(class_293.class_5596.class);
    /**
     * Declared after LAYERS so the map exists when this initializer runs.
     */
    public static final class_1921 LAYER = layer(class_293.class_5596.field_27382);

    /**
     * computeIfAbsent keeps one cached instance per mode.
     */
    public static class_1921 layer(class_293.class_5596 mode) { return LAYERS.computeIfAbsent(mode, ArcaneChocolateMaterial::new); }

    private ArcaneChocolateMaterial(class_293.class_5596 mode) {
        // Depth test and depth writes stay on, and blending and culling are off while drawing;
        // teardown turns culling back on and restores the default blend function.
        super("arcane_chocolate_" + mode, class_290.field_1580, mode, 4096, false, false,
                () -> { RenderSystem.setShader(() -> shader); RenderSystem.enableDepthTest(); RenderSystem.depthMask(true); RenderSystem.disableBlend(); RenderSystem.disableCull(); },
                () -> { RESET.method_1244(); RenderSystem.enableCull(); RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); });
    }
    public static void initialize() {
        CoreShaderRegistrationCallback.EVENT.register(callback -> callback.register(BigBangMod.id("arcane_chocolate"), class_290.field_1580, program -> shader = program));
    }
}
