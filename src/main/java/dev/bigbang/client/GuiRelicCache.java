/*
 * Draws this mod's relic items in the GUI from a cached 256×256 image instead of rendering their
 * models each frame. render checks whether an item qualifies, asks capture to draw it once into a
 * fresh target on first sight, then draws that image as a textured quad under the caller's
 * matrices and restores the GL state it changed. ICONS is shared by render, capture and clear, and
 * the reload listener that initialize registers empties it. While capturing is set, render returns
 * false, so any render call reached from capture's own item draw falls through instead of
 * recursing.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5944;
import net.minecraft.class_6367;
import net.minecraft.class_757;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_8251;
import net.minecraft.class_918;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Renders relics once into an offscreen texture and draws that cached texture in the GUI.
 * The cache is emptied on every resource reload.
 */
public final class GuiRelicCache {
	/**
	 * One target per registry id, kept in insertion order; entries are only removed by clear,
	 * never evicted.
	 */
	private static final Map<class_2960, class_6367> ICONS = new LinkedHashMap<>();
	private static boolean capturing;
	/**
	 * Counters updated only by render; clear does not reset them.
	 */
	public static int captures;
	public static long slowestCaptureNanos;

	public static void initialize() {
		// Runs clear on every reload, so portraits are recaptured lazily on the next render.
		ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
			@Override public class_2960 getFabricId() { return BigBangMod.id("gui_relic_cache"); }
			@Override public void method_14491(class_3300 resources) { clear(); }
		});
	}

	/**
	 * Values are copied and the map emptied before any release runs; off the render thread each
	 * release is queued through recordRenderCall so the GL work happens on the render thread.
	 */
	private static void clear() {
		ArrayList<class_6367> old = new ArrayList<>(ICONS.values());
		ICONS.clear();
		for (class_6367 icon : old) {
			if (RenderSystem.isOnRenderThread()) icon.method_1238();
			else RenderSystem.recordRenderCall(((class_276) (Object) icon)::method_1238);
		}
	}

	/**
	 * Returns true when the cached portrait was drawn and false when the caller should draw
	 * normally: while capturing, for other display modes, when the model check fails, outside the
	 * bigbang100x namespace, for the two excluded paths, or while either shader is still null.
	 */
	public static boolean render(class_918 renderer, class_1799 stack, class_811 mode, boolean left,
		class_4587 matrices, class_4597 consumers, int light, int overlay, class_1087 model) {
		class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
		if (capturing || mode != class_811.field_4317 || !model.method_4713()
			|| !id.method_12836().equals("bigbang100x") || id.method_12832().equals("captured_mob_jar")
			|| id.method_12832().equals("chocolate_figure")
			|| FusionCoreRenderer.shader == null || RefinedRelicMaterial.shader == null) return false;

		// Flushes batched geometry first so earlier draws land before the quad drawn directly
		// below.
		if (consumers instanceof class_4597.class_4598 immediate) immediate.method_22993();
		class_6367 portrait = ICONS.get(id);
		// A miss captures and stores the image; the log converts elapsed nanoseconds to
		// milliseconds, e.g. 2,500,000 ns prints 2.5.
		if (portrait == null) {
			long start = System.nanoTime();
			portrait = capture(renderer, stack, model);
			ICONS.put(id, portrait);
			captures++;
			slowestCaptureNanos = Math.max(slowestCaptureNanos, System.nanoTime() - start);
			BigBangMod.LOGGER.info("GUI RELIC PORTRAIT CACHED: {} {}ms", id, (System.nanoTime() - start) / 1e6);
		}

		// Saved here and put back in finally, even if drawing throws.
		class_5944 oldShader = RenderSystem.getShader();
		int oldTexture = RenderSystem.getShaderTexture(0);
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		int[] factors = blendFactors();
		try {
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableCull();
			RenderSystem.setShader(class_757::method_34543);
			RenderSystem.setShaderTexture(0, portrait.method_30277());
			class_287 buffer = class_289.method_1348().method_1349();
			// The quad spans −0.5..0.5 around the current transform's origin, with (−0.5,−0.5) at
			// UV (0,0) and (0.5,0.5) at (1,1), in opaque white so the texture is untinted.
			buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
			Matrix4f matrix = matrices.method_23760().method_23761();
			buffer.method_22918(matrix, -0.5F, -0.5F, 0.0F).method_22913(0F, 0F).method_22915(1F, 1F, 1F, 1F).method_1344();
			buffer.method_22918(matrix, 0.5F, -0.5F, 0.0F).method_22913(1F, 0F).method_22915(1F, 1F, 1F, 1F).method_1344();
			buffer.method_22918(matrix, 0.5F, 0.5F, 0.0F).method_22913(1F, 1F).method_22915(1F, 1F, 1F, 1F).method_1344();
			buffer.method_22918(matrix, -0.5F, 0.5F, 0.0F).method_22913(0F, 1F).method_22915(1F, 1F, 1F, 1F).method_1344();
			class_286.method_43433(buffer.method_1326());
		} finally {
			RenderSystem.setShaderTexture(0, oldTexture);
			// A null saved shader leaves the textured shader set above in place.
			if (oldShader != null) RenderSystem.setShader(() -> oldShader);
			if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
			restoreBlend(factors);
			if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
		}
		return true;
	}

	/**
	 * Saves every piece of GL and RenderSystem state it touches, draws the item into a new target
	 * and restores everything in finally; if drawing throws, the target is released and the error
	 * rethrown, so render never stores a half-made entry.
	 */
	private static class_6367 capture(class_918 renderer, class_1799 stack, class_1087 model) {
		int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		int[] viewport = new int[4];
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
		Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
		class_8251 sorting = RenderSystem.getVertexSorting();
		class_5944 shader = RenderSystem.getShader();
		int texture = RenderSystem.getShaderTexture(0);
		boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		int[] blendFactors = blendFactors();
		float[] clear = new float[4];
		GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
		float[] color = RenderSystem.getShaderColor().clone();
		boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		int[] scissorBox = new int[4];
		GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
		class_4587 modelView = RenderSystem.getModelViewStack();

		class_6367 target = null;
		// The model-view call here pairs with the one in finally, keeping the stack balanced on
		// every exit.
		capturing = true;
		modelView.method_22903();
		try {
			// Turned off so the GUI's scissor box cannot clip the offscreen draw.
			RenderSystem.disableScissor();
			target = new class_6367(256, 256, true, class_310.field_1703);
			// Clears to fully transparent so pixels the model misses blend away when the image is
			// drawn.
			target.method_1236(0, 0, 0, 0);
			target.method_1230(class_310.field_1703);
			target.method_1235(true);
			// Covers −0.7..0.7 on x and y, so 256 pixels span 1.4 units, about 183 pixels per
			// unit; the ±100 depth range keeps the model from being clipped front or back.
			RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(-0.7F, 0.7F, -0.7F, 0.7F, -100, 100),
				class_8251.field_43361);
			modelView.method_34426();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(true);
			RenderSystem.setShaderColor(1, 1, 1, 1);
			class_4597.class_4598 consumers = class_310.method_1551().method_22940().method_23000();
			renderer.method_23179(stack, class_811.field_4317, false, new class_4587(), consumers,
				15728880, class_4608.field_21444, model);
			// Flushes while the target is still bound; after finally rebinds the old framebuffers,
			// anything still buffered would draw to the wrong place.
			consumers.method_22993();
			return target;
		} catch (RuntimeException | Error e) {
			if (target != null) target.method_1238();
			throw e;
		} finally {
			capturing = false;
			modelView.method_22909();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.setProjectionMatrix(projection, sorting);
			// Read and draw bindings are restored separately, returning exactly the caller's
			// framebuffers.
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
			RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			RenderSystem.setShaderTexture(0, texture);
			if (shader != null) RenderSystem.setShader(() -> shader);
			RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
			RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
			if (scissor) RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
			else RenderSystem.disableScissor();
			RenderSystem.depthMask(depthMask);
			if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
			if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
			restoreBlend(blendFactors);
			if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
		}
	}

	/**
	 * Reads the four factors separately so restoreBlend can reinstate distinct RGB and alpha blend
	 * functions.
	 */
	private static int[] blendFactors() {
		return new int[] { GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
			GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA) };
	}
	private static void restoreBlend(int[] factors) {
		RenderSystem.blendFuncSeparate(factors[0], factors[1], factors[2], factors[3]);
	}
	private GuiRelicCache() {}
}
