/*
 * Renders the sky of the shattered earth dimension as one full-screen quad through the space
 * shader, followed by anchored planet fragments. render recovers the camera's world-space forward,
 * right and up axes from the inverse world-view matrix. It passes them with the eye and the
 * projection scale to ShatteredEarthProjection.frame, which yields the eye and lens tangents. It
 * then sets the shader uniforms, binds four textures, draws the quad, and hands the same time,
 * quality and frame to SupernovaPlanetFragments inside the same screen pass. The configured
 * quality is lowered on large framebuffers or when PresentationBudget reports several active
 * presentations.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;
import dev.bigbang.ShatteredEarthDimension;
import dev.bigbang.ShatteredEarthProjection;
import dev.bigbang.SupernovaOrbitalPose;

import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;

import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5944;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ShatteredEarthSky {
    private ShatteredEarthSky() {}
    /**
     * The registry callback passes the tick delta, the projection matrix, the top position matrix
     * of the stack and the camera.
     */
    public static void initialize() { DimensionRenderingRegistry.registerSkyRenderer(ShatteredEarthDimension.WORLD, context -> render(context.tickDelta(), context.projectionMatrix(), context.matrixStack().method_23760().method_23761(), context.camera())); }
    public static void clear() { SupernovaPlanetFragments.clear(); }
    public static boolean inWorld() { var client=class_310.method_1551(); return client.field_1687!=null && client.field_1687.method_27983().method_29177().equals(BigBangMod.id("shattered_earth")); }
    /**
     * render also returns early outside the dimension, without a player, or before the space
     * shader exists; width and height size the quad.
     */
    public static void render(float tickDelta, Matrix4f projection, Matrix4f worldView, class_4184 camera) { var client=class_310.method_1551(); if (!inWorld() || client.field_1724==null || SupernovaShaders.space == null) return; int width = client.method_22683().method_4486(), height = client.method_22683().method_4502();
        // View space looks down −Z with +X right and +Y up, so transforming those axes by the
        // inverse world-view gives world-space directions.
        Matrix4f inverse = new Matrix4f(worldView).invert(); var forward = inverse.transformDirection(new Vector3f(0,0,-1)).normalize(); var right = inverse.transformDirection(new Vector3f(1,0,0)).normalize(); var up = inverse.transformDirection(new Vector3f(0,1,0)).normalize();
        // projection.m00 and m11 are the projection's horizontal and vertical scale factors, from
        // which frame derives the lens tangents.
        var eye = camera.method_19326(); var view = ShatteredEarthProjection.frame(ShatteredEarthProjection.eye(eye.field_1352,eye.field_1351,eye.field_1350), new SupernovaOrbitalPose.Vector(forward.x,forward.y,forward.z), new SupernovaOrbitalPose.Vector(right.x,right.y,right.z), new SupernovaOrbitalPose.Vector(up.x,up.y,up.z), projection.m00(), projection.m11());
        // Time wraps every 240000 ticks and counts in seconds, e.g. tick 240010 gives 10/20 = 0.5.
        // The pixel product is taken as long to avoid int overflow. A 2560x1440 framebuffer
        // (3,686,400 pixels) caps quality at 1, and 3840x2160 (8,294,400) forces 0.
        class_243 ray = new class_243(forward.x, forward.y, forward.z); float time = (client.field_1687.method_8510() + tickDelta) % 240000f / 20f; int quality = BigBangMod.CONFIG.visualQuality; long pixels = (long) client.method_22683().method_4489() * client.method_22683().method_4506(); if (pixels > 2_600_000 || PresentationBudget.active() > 1) quality = Math.min(1, quality); if (pixels > 5_000_000 || PresentationBudget.active() > 2) quality = 0;
        // The screen pass is closed only after both the sky quad and the fragments are drawn.
        try (var ignored = new CinematicScreenPass()) { RenderSystem.setShader(() -> SupernovaShaders.space); class_5944 u=SupernovaShaders.space;
        // Impact- and cast-related uniforms are pinned to constants, with SceneMode 2, so only the
        // world-view values vary per frame.
        u.method_34582("Resolution").method_1255(width,height); u.method_34582("Time").method_1251(time); u.method_34582("Opacity").method_1251(1f); u.method_34582("SceneMode").method_1251(2f); u.method_34582("CastAge").method_1251(0f); u.method_34582("Seed").method_1251(0f); u.method_34582("Detail").method_1251(quality); u.method_34582("ViewDirection").method_1249((float)ray.field_1352,(float)ray.field_1351,(float)ray.field_1350); u.method_34582("Incoming").method_1249(0f,0f,1f); u.method_34582("ContactFrame").method_35657(0,0,0,0); u.method_34582("WorldEye").method_1249((float)view.eye().x(),(float)view.eye().y(),(float)view.eye().z()); u.method_34582("WorldRight").method_1249(right.x,right.y,right.z); u.method_34582("WorldUp").method_1249(up.x,up.y,up.z); u.method_34582("WorldLens").method_1255((float)view.horizontalTan(),(float)view.verticalTan()); u.method_34582("ImpactFrame").method_1251(0f);
        // Texture units 0 to 3 receive the moon height, moon colour, earth colour and earth cloud
        // maps.
        RenderSystem.setShaderTexture(0, BigBangMod.id("textures/cinematic/moon_height.png")); RenderSystem.setShaderTexture(1, BigBangMod.id("textures/cinematic/moon_color.png")); RenderSystem.setShaderTexture(2, BigBangMod.id("textures/cinematic/earth_color.png")); RenderSystem.setShaderTexture(3, BigBangMod.id("textures/cinematic/earth_clouds.png"));
        // The corners run (0,h), (w,h), (w,0), (0,0) with v flipped against y, so v is 1 at the
        // screen's y = 0 edge.
        class_287 buffer = class_289.method_1348().method_1349(); buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585); buffer.method_22912(0,height,0).method_22913(0,0).method_1344(); buffer.method_22912(width,height,0).method_22913(1,0).method_1344(); buffer.method_22912(width,0,0).method_22913(1,1).method_1344(); buffer.method_22912(0,0,0).method_22913(0,1).method_1344(); class_286.method_43433(buffer.method_1326());
            SupernovaPlanetFragments.drawAnchored(width, height, time, quality, view); }
    }
}
