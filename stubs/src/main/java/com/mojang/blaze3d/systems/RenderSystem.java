// Stand-in for the host's RenderSystem (Minecraft 1.20.1). A renderer: it draws nothing, and only keeps the state that the mod reads back.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;

import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_8251;
import com.mojang.blaze3d.platform.GlStateManager;

public final class RenderSystem {
	private static Matrix4f projection = new Matrix4f();
	private static class_8251 sorting = class_8251.field_43361;
	private static final class_4587 MODEL_VIEW_STACK = new class_4587();
	private static final float[] SHADER_COLOR = {1, 1, 1, 1};
	private static Supplier<class_5944> shader = () -> null;

	public static void activeTexture(int texture) {}
	public static void applyModelViewMatrix() {}
	public static void assertOnRenderThread() {}
	public static void bindTexture(int texture) {}
	public static void blendFunc(int src, int dst) {}
	public static void blendFunc(GlStateManager.class_4535 src, GlStateManager.class_4534 dst) {}
	public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}
	public static void clear(int mask, boolean mac) {}
	public static void clearColor(float r, float g, float b, float a) {}
	public static void defaultBlendFunc() {}
	public static void deleteTexture(int texture) {}
	public static void depthMask(boolean mask) {}
	public static void disableBlend() {}
	public static void disableCull() {}
	public static void disableDepthTest() {}
	public static void disableScissor() {}
	public static void enableBlend() {}
	public static void enableCull() {}
	public static void enableDepthTest() {}
	public static void enableScissor(int x, int y, int width, int height) {}
	/**
	 * Reads the top of the stack directly, so changes show without applyModelViewMatrix, which
	 * does nothing here; the game's returns the copy that applyModelViewMatrix last took.
	 */
	public static Matrix4f getModelViewMatrix() { return MODEL_VIEW_STACK.method_23760().method_23761(); }
	public static class_4587 getModelViewStack() { return MODEL_VIEW_STACK; }
	public static Matrix4f getProjectionMatrix() { return projection; }
	public static class_5944 getShader() { return shader.get(); }
	public static float[] getShaderColor() { return SHADER_COLOR; }
	/**
	 * Always 0, since setShaderTexture keeps nothing here; the game's returns the texture last set
	 * for that unit.
	 */
	public static int getShaderTexture(int unit) { return 0; }
	public static class_8251 getVertexSorting() { return sorting; }
	/** The stand-in has no render thread: the client's own thread is taken for it. */
	public static boolean isOnRenderThread() { return true; }
	/**
	 * Runs the call at once; the game's RenderSystem queues it for the render thread to replay.
	 */
	public static void recordRenderCall(Runnable call) { call.run(); }
	public static void setProjectionMatrix(Matrix4f matrix, class_8251 vertexSorting) { projection = matrix; sorting = vertexSorting; }
	public static void setShader(Supplier<class_5944> supplier) { shader = supplier; }
	public static void setShaderColor(float r, float g, float b, float a) { SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a; }
	public static void setShaderGameTime(long time, float tickDelta) {}
	public static void setShaderTexture(int unit, class_2960 texture) {}
	public static void setShaderTexture(int unit, int texture) {}
	public static void viewport(int x, int y, int width, int height) {}
}
