/*
 * Saves the GL and RenderSystem state a full-screen cinematic draw would disturb, then sets
 * blending on with depth test, depth writes, culling and scissor off. close() puts every saved
 * value back. As an AutoCloseable it can scope that state to a try-with-resources block.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_277;
import net.minecraft.class_5944;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

final class CinematicScreenPass implements AutoCloseable {
    private static final class_277 RESET = new class_277();
    /**
     * Field initializers run before the constructor body, so each value is read before the
     * constructor changes anything.
     */
    private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    private final boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    private final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    private final int src = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
    private final int dst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    private final int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
    private final int dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    private final class_5944 previous = RenderSystem.getShader();
    private final int[] textures = new int[4];
    private final int[] rectangle = new int[4];
    private final float[] color = RenderSystem.getShaderColor().clone();

    CinematicScreenPass() {
        // The scissor box is saved too, because re-enabling scissor in close() needs the old
        // rectangle.
        for (int i = 0; i < 4; i++) textures[i] = RenderSystem.getShaderTexture(i);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, rectangle);
        RESET.method_1244();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableScissor();
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    @Override
    public void close() {
        // Blend factors are restored before the enable flag, so the old factors are in place
        // whichever way blending ends up.
        for (int i = 0; i < 4; i++) RenderSystem.setShaderTexture(i, textures[i]);
        RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        RenderSystem.depthMask(mask);
        if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        if (scissor) RenderSystem.enableScissor(rectangle[0], rectangle[1], rectangle[2], rectangle[3]);
        else RenderSystem.disableScissor();
        RESET.method_1244();
        RenderSystem.blendFuncSeparate(src, dst, srcA, dstA);
        if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        // With no saved shader, the last shader set during the pass stays bound.
        if (previous != null) RenderSystem.setShader(() -> previous);
    }
}
