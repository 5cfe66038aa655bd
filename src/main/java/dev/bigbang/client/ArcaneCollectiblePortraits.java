/*
 * Caches small square offscreen renders of a scene under a string key and draws the cached image
 * as a textured quad in place of the scene. render looks up or captures a portrait, then draws a
 * unit quad and restores the shader, texture, cull and blend state it changed. capture saves the
 * GL and RenderSystem state, renders the scene into a new target under a fixed orthographic
 * projection, and restores everything in a finally block. The cache keeps at most BUDGET entries,
 * evicting the least recently used one, and releases each target's GPU resources on the render
 * thread.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5944;
import net.minecraft.class_6367;
import net.minecraft.class_757;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

final class ArcaneCollectiblePortraits {
	private static final int RESOLUTION = 128;
	private static final int BUDGET = 128;
	/**
	 * Access order is on (the third constructor argument), so each get moves its key to the end
	 * and the iterator's first entry is always the least recently used one.
	 */
	private static final Map<String, class_6367> PORTRAITS = new LinkedHashMap<>(BUDGET, 0.75F, true);
	/**
	 * Diagnostic counters: the number of captures made and the longest single capture in
	 * nanoseconds, both only ever growing.
	 */
	static int captures; static long slowestCaptureNanos;

	/**
	 * Values are copied before the map is cleared so each target is disposed after it is no longer
	 * reachable through PORTRAITS.
	 */
	static void clear() { var old = new ArrayList<>(PORTRAITS.values()); PORTRAITS.clear(); for(var target:old) dispose(target); }
	/**
	 * Called off the render thread, the release is queued with recordRenderCall instead of
	 * touching GL from the wrong thread.
	 */
	private static void dispose(class_6367 target) { if(RenderSystem.isOnRenderThread()) target.method_1238(); else RenderSystem.recordRenderCall(target::method_1238); }

	static void render(String key, class_4587 matrices, class_4597 consumers, Runnable scene) {
		// Immediate consumer providers get method_22993 before any state changes below, so
		// geometry they already hold is handled under the caller's state.
		if(consumers instanceof class_4597.class_4598 immediate) immediate.method_22993();
		var portrait = PORTRAITS.get(key);
		if(portrait==null) {
			long started=System.nanoTime();
			portrait=capture(scene);
			PORTRAITS.put(key,portrait);
			captures++;
			slowestCaptureNanos=Math.max(slowestCaptureNanos,System.nanoTime()-started);
			// Eviction runs only after an insert; with BUDGET 128, the 129th key removes and
			// disposes the least recently used portrait, leaving 128.
			if(PORTRAITS.size()>BUDGET) { var eldest=PORTRAITS.entrySet().iterator(); var old=eldest.next().getValue(); eldest.remove(); dispose(old); }
		}
		// Shader, texture, blend and cull state plus all four blend factors are saved so the
		// finally block can put back exactly what the caller had.
		var shader=RenderSystem.getShader(); var texture=RenderSystem.getShaderTexture(0); boolean blend=GL11.glIsEnabled(GL11.GL_BLEND), cull=GL11.glIsEnabled(GL11.GL_CULL_FACE); var blendFactors=blendFactors();
		// Factors 1 and 771 are GL_ONE and GL_ONE_MINUS_SRC_ALPHA, so the portrait's colour is
		// added unscaled over the background, which is scaled by one minus the portrait's alpha.
		try { RenderSystem.enableBlend(); RenderSystem.blendFuncSeparate(1, 771, 1, 771); RenderSystem.disableCull(); RenderSystem.setShader(class_757::method_34543); RenderSystem.setShaderTexture(0,portrait.method_30277());
			// A half-size of .5 makes the quad span -0.5 to 0.5, the same square the capture
			// projection covered, so the image lands where the scene would have drawn.
			var buffer=class_289.method_1348().method_1349(); buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1575); Matrix4f m=matrices.method_23760().method_23761(); float s=.5F;
			// UV (0,0) sits at the lower-left corner (-s,-s), matching the bottom-left origin of
			// GL framebuffer contents, so the image is not flipped.
			buffer.method_22918(m,-s,-s,0).method_22913(0,0).method_22915(1,1,1,1).method_1344(); buffer.method_22918(m,s,-s,0).method_22913(1,0).method_22915(1,1,1,1).method_1344(); buffer.method_22918(m,s,s,0).method_22913(1,1).method_22915(1,1,1,1).method_1344(); buffer.method_22918(m,-s,s,0).method_22913(0,1).method_22915(1,1,1,1).method_1344(); class_286.method_43433(buffer.method_1326());
		} finally { RenderSystem.setShaderTexture(0,texture); if(shader!=null) RenderSystem.setShader(()->shader); if(cull) RenderSystem.enableCull(); else RenderSystem.disableCull(); restoreBlend(blendFactors); if(blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend(); }
	}

	/**
	 * Returns a new target that the caller then owns; on any exception or error the partly built
	 * target is released before rethrowing.
	 */
	private static class_6367 capture(Runnable scene) {
		int prevRead=GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING), prevDraw=GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		// Both framebuffer bindings, viewport, projection, vertex sorting, shader, texture, depth,
		// cull, blend, scissor, clear colour and shader colour are captured up front for
		// restoration.
		int[] prevViewport=new int[4]; GL11.glGetIntegerv(GL11.GL_VIEWPORT,prevViewport); Matrix4f prevProjection=new Matrix4f(RenderSystem.getProjectionMatrix()); class_8251 prevSorting=RenderSystem.getVertexSorting(); var prevShader=RenderSystem.getShader(); int prevTexture=RenderSystem.getShaderTexture(0); boolean prevDepth=GL11.glIsEnabled(GL11.GL_DEPTH_TEST), prevMask=GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK), prevCull=GL11.glIsEnabled(GL11.GL_CULL_FACE), prevBlend=GL11.glIsEnabled(GL11.GL_BLEND), prevScissor=GL11.glIsEnabled(GL11.GL_SCISSOR_TEST); int[] prevBlendFactors=blendFactors(); int[] prevScissorArea=new int[4]; GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX,prevScissorArea); float[] prevClear=new float[4]; GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE,prevClear); float[] prevColor=RenderSystem.getShaderColor().clone(); var modelView=RenderSystem.getModelViewStack(); class_6367 portrait=null;
		// The model-view push here is matched by the pop at the start of the finally block.
		modelView.method_22903();
		try {
			// Scissor is turned off first so the clear reaches the whole 128 by 128 target, and
			// the clear colour has zero alpha, so areas the scene leaves untouched stay
			// transparent.
			RenderSystem.disableScissor(); portrait=new class_6367(RESOLUTION,RESOLUTION,true,class_310.field_1703); portrait.method_1236(0,0,0,0); portrait.method_1230(class_310.field_1703); portrait.method_1235(true);
			// The orthographic box covers -0.5 to 0.5 in x and y, and the -4 z shift keeps the
			// scene well inside the -100 to 100 depth range.
			RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(-.5F,.5F,-.5F,.5F,-100,100),class_8251.field_43361); modelView.method_34426(); modelView.method_46416(0,0,-4); RenderSystem.applyModelViewMatrix();
			// Returning here still runs the finally block, so state is restored before the caller
			// gets the portrait.
			RenderSystem.enableDepthTest(); RenderSystem.depthMask(true); RenderSystem.setShaderColor(1,1,1,1); scene.run(); return portrait;
		} catch(RuntimeException|Error failure) { if(portrait!=null) portrait.method_1238(); throw failure; }
		finally {
			// The model-view stack is popped and reapplied before the projection is restored; read
			// and draw framebuffers are rebound separately because they were queried separately.
			modelView.method_22909(); RenderSystem.applyModelViewMatrix(); RenderSystem.setProjectionMatrix(prevProjection,prevSorting); GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER,prevRead); GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER,prevDraw); RenderSystem.viewport(prevViewport[0],prevViewport[1],prevViewport[2],prevViewport[3]); RenderSystem.setShaderTexture(0,prevTexture); if(prevShader!=null) RenderSystem.setShader(()->prevShader); RenderSystem.setShaderColor(prevColor[0],prevColor[1],prevColor[2],prevColor[3]); RenderSystem.clearColor(prevClear[0],prevClear[1],prevClear[2],prevClear[3]); if(prevScissor) RenderSystem.enableScissor(prevScissorArea[0],prevScissorArea[1],prevScissorArea[2],prevScissorArea[3]); else RenderSystem.disableScissor(); RenderSystem.depthMask(prevMask); if(prevDepth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest(); if(prevCull) RenderSystem.enableCull(); else RenderSystem.disableCull(); restoreBlend(prevBlendFactors); if(prevBlend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
		}
	}
	/**
	 * The order source RGB, destination RGB, source alpha, destination alpha matches
	 * blendFuncSeparate's parameters, which restoreBlend relies on.
	 */
	private static int[] blendFactors() { return new int[]{GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)}; }
	private static void restoreBlend(int[] f) { RenderSystem.blendFuncSeparate(f[0],f[1],f[2],f[3]); }
	private ArcaneCollectiblePortraits() {}
}
