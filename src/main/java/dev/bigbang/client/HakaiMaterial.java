/*
 * Builds one render layer per target, start tick and texture, which binds the dissolve shader and
 * feeds it the effect's live values each time the layer is set up. Layers are cached by a string
 * key and dropped by prune(), which HakaiClient.tick calls, once no effect with that target and
 * start remains.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_277;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5944;

public final class HakaiMaterial extends class_1921 {
    public static class_5944 shader;
    private static final Map<String, class_1921> LAYERS = new HashMap<>();
    private static final class_277 RESET = new class_277();

    private HakaiMaterial(String name, class_2960 texture, HakaiClient.Effect effect) {
        // Setup runs for each draw. It disables culling and blending and enables depth writes. The
        // uniforms read the effect at the current partial tick, with Time in seconds (age / 20),
        // Height floored at .1, and Seed from the low 16 bits of the target hash scaled to 0–1, so
        // 65535 gives 1.0.
        super(name, class_290.field_1580, class_293.class_5596.field_27382, 256, false, false,
                () -> {
                    RenderSystem.setShader(() -> shader);
                    RenderSystem.setShaderTexture(0, texture);
                    RenderSystem.disableCull();
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(true);
                    RenderSystem.disableBlend();
                    float delta=class_310.method_1551().method_1488();
                    shader.method_34582("Progress").method_1251(effect.progress(delta));
                    shader.method_34582("Time").method_1251(effect.age(delta)/20f);
                    shader.method_34582("Base").method_34413(effect.base);
                    shader.method_34582("Up").method_34413(effect.up);
                    shader.method_34582("Height").method_1251(Math.max(.1f,effect.height));
                    shader.method_34582("Right").method_34413(effect.right);
                    shader.method_34582("Forward").method_34413(effect.forward);
                    shader.method_34582("Seed").method_1251((effect.target.hashCode()&65535)/65535f);
                }, () -> {
                    // Restores culling and the default blend function for later layers.
                    RenderSystem.enableCull();
                    RESET.method_1244();
                    RenderSystem.defaultBlendFunc();
                    RenderSystem.disableBlend();
                });
    }

    public static class_1921 layer(class_2960 texture, HakaiClient.Effect effect) {
        // The start tick in the key gives a new cast on the same target its own layer, because
        // each layer's lambda holds the Effect it was built with.
        String key = effect.target + ":" + effect.started + ":" + texture;
        return LAYERS.computeIfAbsent(key, value -> new HakaiMaterial("hakai_" + value, texture, effect));
    }

    /** Drops cached layers whose effect is no longer active. */
    public static void prune() {
        // The prefix uses the same target:started: format as layer(), so a layer survives only
        // while its exact effect is still in EFFECTS.
        LAYERS.entrySet().removeIf(entry -> HakaiClient.EFFECTS.values().stream()
                .noneMatch(f -> entry.getKey().startsWith(f.target + ":" + f.started + ":")));
    }
    public static void clear() { LAYERS.clear(); }
}
