/*
 * Warms the shared sphere meshes, then registers the supernova surface and space core shaders,
 * storing each in its static field when the registration callback delivers it; both fields stay
 * null until then.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_290;
import net.minecraft.class_5944;

public final class SupernovaShaders {
    public static class_5944 sphere;
    public static class_5944 space;

    private SupernovaShaders() {
    }

    public static void initialize() {
        // Prepares the shared sphere meshes ahead of first use.
        SupernovaSphereMesh.warm();

        CoreShaderRegistrationCallback.EVENT.register(context -> {
            context.register(BigBangMod.id("supernova_surface"),
                    class_290.field_20887, shader -> sphere = shader);
            context.register(BigBangMod.id("supernova_space"),
                    class_290.field_1585, shader -> space = shader);
        });
    }
}
