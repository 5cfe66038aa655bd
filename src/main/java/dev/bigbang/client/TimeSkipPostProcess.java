/*
 * Draws a full-screen pass over the local player's time skip. At the end of world rendering it
 * copies the main color buffer into an offscreen target of the same size. It then draws a quad
 * with the temporal_scene shader, which samples that copy, back onto the main buffer. Strength
 * comes from TimeSkipMath.field of the cast age, and the copy target is kept between frames until
 * the size changes or clear runs. All GL state the pass changes is read first and restored in a
 * finally block.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;
import dev.bigbang.TimeSkipMath;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_277;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_5944;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public final class TimeSkipPostProcess {
    /**
     * Set by the shader registration callback; while it is null, render does nothing.
     */
    private static class_5944 shader;
    private static class_6367 copy;
    /**
     * Applied before drawing and again while restoring state, so both paths leave the same state
     * behind.
     */
    private static final class_277 RESET = new class_277();

    public static void initialize() {
        CoreShaderRegistrationCallback.EVENT.register(registry -> registry.register(BigBangMod.id("temporal_scene"),
                class_290.field_1585, sceneShader -> shader = sceneShader));
        WorldRenderEvents.END.register(TimeSkipPostProcess::render);
        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override public class_2960 getFabricId() { return BigBangMod.id("temporal_framebuffer"); }
                    @Override public void method_14491(class_3300 manager) { TimeSkipPostProcess.clear(); }
                });
    }

    /**
     * The field is detached first so the next render builds a new target; deletion is queued on
     * the render thread when clear is called from any other thread.
     */
    public static void clear() {
        var old = copy; copy = null;
        if (old != null) {
            if (RenderSystem.isOnRenderThread()) old.method_1238();
            else RenderSystem.recordRenderCall(old::method_1238);
        }
    }

    private static void render(WorldRenderContext context) {
        var fx = TimeSkipClient.local();
        if (fx == null || shader == null) return;
        float age = fx.age(context.tickDelta());
        float strength = (float) TimeSkipMath.field(age);
        // Below 0.002 the pass is skipped, which avoids a copy and draw that would change nothing
        // visible.
        if (strength < 0.002) return;

        var client = class_310.method_1551();
        var main = client.method_1522();
        int width = main.field_1482, height = main.field_1481;
        // A zero-sized main target, for example a minimised window, would make a zero-sized copy,
        // so nothing is drawn.
        if (width < 1 || height < 1) return;

        int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // The pass runs only while the main target is bound for drawing; otherwise the output
        // belongs to a different target.
        if (drawFramebuffer != main.field_1476) return;
        // Remember the GL state touched below so it can be restored afterwards
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int texture = RenderSystem.getShaderTexture(0);
        int[] viewport = new int[4]; GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        var previousShader = RenderSystem.getShader();
        try {
            // The copy is rebuilt only when its size differs from the main target, e.g. a resize
            // from 1920x1080 to 1280x720 frees the old one and allocates a new one.
            if (copy == null || copy.field_1482 != width || copy.field_1481 != height) {
                clear();
                copy = new class_6367(width, height, false, class_310.field_1703);
                BigBangMod.LOGGER.info("TIME SKIP SCENE BUFFER: {}x{}", width, height);
            }

            // Copy the current scene so the shader can sample it while drawing over the main buffer
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copy.field_1476);
            // The source and destination rectangles are the same, so nearest filtering gives an
            // exact pixel copy of the color buffer.
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // The original bindings are restored before drawing so the quad lands on the main
            // buffer, not on the copy.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);

            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RESET.method_1244();
            // Blending is off, so the shader output replaces the scene pixels instead of mixing
            // with them.
            RenderSystem.disableBlend();
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, copy.method_30277());
            shader.method_34582("Strength").method_1251(strength);
            // Time is the age in seconds at 20 ticks per second, e.g. age 60 gives 3.0.
            shader.method_34582("Time").method_1251(age / 20f);
            shader.method_34582("ScreenSize").method_1255(width, height);
            class_287 builder = class_289.method_1348().method_1349();
            builder.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
            // The corners span -1 to 1 with texture coordinates 0 to 1, so the quad covers the
            // whole viewport and maps the copy onto it one to one.
            builder.method_22912(-1, -1, 0).method_22913(0, 0).method_1344();
            builder.method_22912(1, -1, 0).method_22913(1, 0).method_1344();
            builder.method_22912(1, 1, 0).method_22913(1, 1).method_1344();
            builder.method_22912(-1, 1, 0).method_22913(0, 1).method_1344();
            class_286.method_43433(builder.method_1326());
        } finally {
            // Runs even if drawing throws, so later rendering never sees the copy bound or depth
            // and culling left disabled.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.depthMask(depthMask);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RESET.method_1244();
            RenderSystem.blendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            // The previous shader is put back only when one was set before the pass.
            if (previousShader != null) RenderSystem.setShader(() -> previousShader);
        }
    }
}
