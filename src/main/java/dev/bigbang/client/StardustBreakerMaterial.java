/*
 * Builds and caches one class_1921 per effect id and texture, for drawing with the static shader.
 * The setup callback binds that shader and texture, sets cull, depth and blend state, and uploads
 * uniforms computed from the effect at the client's current frame delta. The teardown callback
 * restores cull, calls RESET.method_1244 and resets blending. prune drops cached layers whose key
 * prefix matches no live effect in StardustBreakerClient.EFFECTS, and clear drops them all. shader
 * must be assigned before any layer's setup runs, because setup dereferences it directly.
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

public final class StardustBreakerMaterial extends class_1921 {
    /**
     * Read inside every layer's setup callback at draw time rather than captured at construction,
     * so reassigning it affects layers that are already cached.
     */
    public static class_5944 shader;

    /**
     * Keys have the form "<effect id>:<texture>"; prune relies on that prefix form.
     */
    private static final Map<String, class_1921> LAYERS = new HashMap<>();
    private static final class_277 RESET = new class_277();

    private StardustBreakerMaterial(
            String key,
            class_2960 texture,
            StardustBreakerClient.Effect effect
    ) {
        super(
                key,
                class_290.field_1580,
                class_293.class_5596.field_27382,
                256,
                false,
                false,
                () -> {
                    RenderSystem.setShader(() -> shader);
                    RenderSystem.setShaderTexture(0, texture);

                    RenderSystem.disableCull();
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(true);
                    RenderSystem.disableBlend();

                    // The delta is fetched when setup runs, so uniforms follow the current frame
                    // even though the callback is created once per cached layer.
                    float delta = class_310.method_1551().method_1488();

                    shader.method_34582("Progress")
                            .method_1251(effect.progress(delta));
                    shader.method_34582("Time")
                            .method_1251((effect.age(delta) - 92.0F) / 20.0F);
                    shader.method_34582("Base")
                            .method_34413(effect.base);
                    shader.method_34582("Up")
                            .method_34413(effect.up);
                    // Clamped to at least 0.1 so a zero or negative effect height never reaches
                    // the shader.
                    shader.method_34582("Height")
                            .method_1251(Math.max(0.1F, effect.height));
                    shader.method_34582("Right")
                            .method_34413(effect.rightAxis);
                    shader.method_34582("Forward")
                            .method_34413(effect.forward);
                    // Keeps the low 16 bits of the target UUID hash and scales them into 0..1, so
                    // a hash ending in 0xffff gives 1.0 and one ending in 0x0000 gives 0.0.
                    shader.method_34582("Seed")
                            .method_1251((effect.targetUuid.hashCode() & 0xffff) / 65535.0F);
                },
                () -> {
                    RenderSystem.enableCull();
                    RESET.method_1244();
                    RenderSystem.defaultBlendFunc();
                    RenderSystem.disableBlend();
                }
        );
    }

    public static class_1921 layer(
            class_2960 texture,
            StardustBreakerClient.Effect effect
    ) {
        // The texture is part of the key, so one effect drawn with two textures gets two layers. A
        // later call with the same key returns the cached layer, which keeps using the Effect
        // object it was first built with.
        String key = effect.id + ":" + texture;

        return LAYERS.computeIfAbsent(
                key,
                ignored -> new StardustBreakerMaterial(
                        "stardust_" + key,
                        texture,
                        effect
                )
        );
    }

    public static void prune() {
        // Matches on "id:" including the colon, so an effect whose id only shares a leading
        // fragment with another key does not keep that entry alive.
        LAYERS.entrySet().removeIf(entry ->
                StardustBreakerClient.EFFECTS.values().stream()
                        .noneMatch(effect ->
                                entry.getKey().startsWith(effect.id + ":")
                        )
        );
    }

    public static void clear() {
        LAYERS.clear();
    }
}
