/*
 * Adds an optional bloom pass for Supernova effects that draws only their emission, never the
 * scene colour, into offscreen targets and adds the blurred result back onto the main target.
 * initialize registers three shaders, a reload listener that calls clear, and a world-render-start
 * hook that prewarms targets. draw copies the main depth into a scaled mask target and renders
 * emission against that copy. It then downsamples to half and quarter size with a separable blur
 * at each size and composites additively. All targets and shaders are shared static state, keyed
 * by source size, depth texture and quality level. Any exception latches failed and frees the
 * targets until clear runs, while State snapshots GL state and restores it around every pass.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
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
import net.minecraft.class_5944;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Optional post-processor for Supernova HDR sources. It samples the geometry
 * depth tested against the world and never scene colour, so tone-mapped and
 * outline pixels cannot enter the emissive mask.
 */
public final class SupernovaBloom {
	
    /**
     * Assigned by the shader registration callback and nulled before each registration; warm and
     * draw return early while any of the three is null.
     */
    private static class_5944 down;
    private static class_5944 blur;
    private static class_5944 composite;
    /**
     * mask holds the emission colour plus a depth copy at the scaled size; each half and quarter
     * pair is ping-ponged by the horizontal and vertical blur passes.
     */
    private static Target mask;
    private static Target halfA;
    private static Target halfB;
    private static Target quarterA;
    private static Target quarterB;
    /**
     * width and height are the mask size, and depthFormat is the internal format read from the
     * main depth texture. sourceWidth, sourceHeight, sourceDepth and targetQuality form the key
     * the targets were built for; a change in any of them makes targets rebuild.
     */
    private static int width, height, depthFormat, sourceDepth, sourceWidth, sourceHeight, targetQuality;
    /**
     * failed stays set after any error until clear resets it; initialized makes a second
     * initialize call do nothing.
     */
    private static boolean failed, initialized;
    
	/**
	 * Timing totals in nanoseconds for draw calls that pass the visibility check; clear resets
	 * them.
	 */
	private static long frames;
	private static long cpuTotal;
	private static long cpuMaximum;

    /**
     * Upper bound on mask area. For 3840x2160 (8,294,400 pixels) the scale is sqrt(2,300,000 /
     * 8,294,400) ≈ 0.5266, giving a 2022x1137 mask; 1920x1080 is under the bound and keeps scale
     * 1.
     */
    private static final double PIXELS = 2_300_000D;

    private SupernovaBloom() {}

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // The fields are nulled before registering so that a failed registration leaves no shader
        // from an earlier load in place; the catch also sets failed, which stops warm and draw.
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            composite = null; blur = null; down = null;
            try {
                context.register(BigBangMod.id("supernova_bloom_down"), class_290.field_1585, shader -> down = shader);
                context.register(BigBangMod.id("supernova_bloom_blur"), class_290.field_1585, shader -> blur = shader);
                context.register(BigBangMod.id("supernova_bloom_composite"), class_290.field_1585, shader -> composite = shader);
            } catch (IOException | RuntimeException e) {
                composite = null;
                blur = null;
                down = null;
                failed = true;
                BigBangMod.LOGGER.warn("Optional Supernova bloom shaders unavailable; ordinary effects retained", e);
            }
        });
        // A resource reload calls clear, which drops the targets and resets failed so the next
        // frame rebuilds and retries.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return BigBangMod.id("supernova_bloom_targets");
            }

            @Override
            public void method_14491(class_3300 manager) {
                clear();
            }
        });
        // Building targets at world-render start means draw's own targets call normally finds a
        // matching key and returns without allocating.
        WorldRenderEvents.START.register(context -> warm());
    }

    private static void warm() {
        var mc = class_310.method_1551();
        // Same guards as draw except the effect checks, so targets may be built even when no
        // effect is visible.
        if (failed || mc.field_1687 == null || down == null || blur == null || composite == null
                || BigBangMod.CONFIG.visualQuality == 0) return;
        class_276 main = mc.method_1522();
        // Skips when the main target has a negative framebuffer id, no depth texture, or a side
        // under 2 pixels.
        if (main.field_1476 < 0 || main.method_30278() <= 0 || main.field_1482 < 2 || main.field_1481 < 2) return;
        // Mirrors the early-return key test inside targets, so State is only constructed when a
        // rebuild is due.
        if (mask == null || sourceWidth != main.field_1482 || sourceHeight != main.field_1481
                || sourceDepth != main.method_30278() || targetQuality != BigBangMod.CONFIG.visualQuality) {
            // State restores the texture and framebuffer bindings that targets and the Target
            // constructor change.
            try (var state = new State()) {
                targets(main.field_1482, main.field_1481, main.method_30278());
            } catch (Throwable error) {
                failed = true;
                disposeTargets();
                BigBangMod.LOGGER.warn("Optional solar bloom prewarm failed; ordinary effects retained", error);
            }
        }
    }

    /**
     * Runs the bloom pass only when some effect is in the current dimension, has an impactAge
     * under 18 at this tick delta, and gives method_1025 of camera position and effect centre
     * below 518400. The emission mask, two downsample and blur levels, and the composite run in
     * that order. Any throwable disables bloom until clear, with GL state restored by State either
     * way.
     */
    public static void draw(WorldRenderContext context) {
        var mc = class_310.method_1551();
        if (failed || mc.field_1687 == null || down == null || blur == null || composite == null
                || SupernovaShaders.sphere == null || SupernovaClient.EFFECTS.isEmpty()
                || BigBangMod.CONFIG.visualQuality == 0) return;
        boolean visible = SupernovaClient.EFFECTS.values().stream().anyMatch(effect ->
                effect.dimension.equals(mc.field_1687.method_27983().method_29177())
                        && effect.impactAge(context.tickDelta()) < 18F
                        && context.camera().method_19326()
                        .method_1025(effect.centre(context.tickDelta())) < 518400D);
        if (!visible) return;
        // Every step below issues GL calls directly, so it must run on the render thread.
        RenderSystem.assertOnRenderThread();
		// Timing starts before the try so finally counts the frame even on the early return or a
		// failure.
		long began = System.nanoTime();
        // Resources close in reverse order, so isolated closes before State restores the captured
        // GL state; both close before the catch block runs.
        try (var state = new State(); var isolated = new CinematicScreenPass()) {
            class_276 main = mc.method_1522();
            if (main.field_1476 < 0 || main.method_30278() <= 0 || main.field_1482 < 2 || main.field_1481 < 2) return;
            // Geometry is already present; only its depth defines the emission mask.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.field_1476);
            // A multisampled source throws here, which lands in the catch and latches failed
            // rather than attempting a scaled depth blit.
            if (GL11.glGetInteger(GL13.GL_SAMPLES) > 0) {
                throw new IllegalStateException("Multisampled main depth is unsupported by optional solar bloom");
            }
            targets(main.field_1482, main.field_1481, main.method_30278());
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mask.fbo);
            // Framebuffer blits are clipped by the scissor test, so it is turned off to copy the
            // whole depth; stencil state is put back by State.
            RenderSystem.disableScissor();
            // Depth-only blit requires GL_NEAREST.
			GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL30.glBlitFramebuffer(0, 0, main.field_1482, main.field_1481, 0, 0, width, height,
                    GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            // Any pending GL error, including one from the blit, is turned into an exception so
            // the catch disables bloom.
            int error = GL11.glGetError();
            if (error != GL11.GL_NO_ERROR) throw new IllegalStateException("Solar bloom depth copy GL error " + error);
			// Only colour is cleared: the mask keeps the depth just blitted, so leftover emission
			// from the last frame is removed while the geometry depth stays.
			bind(mask);
			GL11.glClearColor(0f, 0f, 0f, 0f);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

			// With LEQUAL and depth writes off, emission passes only where it is not behind copied
			// geometry, and the copy stays intact for the later passes that sample mask.depth.
			RenderSystem.enableDepthTest();
			GL11.glDepthFunc(GL11.GL_LEQUAL);
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			RenderSystem.disableBlend();
            SupernovaRenderer.renderEmission(context);
            RenderSystem.disableDepthTest();
			RenderSystem.depthMask(false);
			RenderSystem.disableBlend();
            // The inverse projection is passed as InvProj to both the downsample and composite
            // shaders.
            Matrix4f inverse = new Matrix4f(RenderSystem.getProjectionMatrix()).invert();

            // Order matters: the first downsample reads mask with Source set to 1, the blur
            // ping-pongs halfA to halfB and back, and the second downsample reads the blurred
            // halfA. This leaves the final results in halfA and quarterA, which composite samples.
            downsample(mask, halfA, true, inverse);
            gaussian(halfA, halfB, 1.65f, 0f);
            gaussian(halfB, halfA, 0f, 1.65f);
            downsample(halfA, quarterA, false, inverse);
            gaussian(quarterA, quarterB, 2.3f, 0f);
            gaussian(quarterB, quarterA, 0f, 2.3f);

            // Compositing returns to the main framebuffer; the viewport uses field_1480 and
            // field_1477 rather than the blit size fields.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.field_1476);
            GL11.glViewport(0, 0, main.field_1480, main.field_1477);
			RenderSystem.setShader(() -> composite);
            RenderSystem.setShaderTexture(0, halfA.color);
            RenderSystem.setShaderTexture(1, quarterA.color);
            RenderSystem.setShaderTexture(2, mask.depth);
            composite.method_34582("InvProj").method_1250(inverse);
            // Gain is 0.14 when PresentationBudget.active() is above 2, otherwise 0.23.
            composite.method_34582("Gain").method_1251(PresentationBudget.active() > 2 ? 0.14f : 0.23f);
            RenderSystem.enableBlend();
            // Colour is added (ONE, ONE) while destination alpha is kept (ZERO, ONE), so the main
            // target's alpha is unchanged.
            RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
            triangle();
            error = GL11.glGetError();
            if (error != GL11.GL_NO_ERROR) throw new IllegalStateException("Solar bloom pass GL error " + error);
        } catch (Throwable error) {
            failed = true;
            disposeTargets();
            BigBangMod.LOGGER.warn("Optional source-selective Supernova bloom disabled; ordinary world rendering retained", error);
        } finally {
			long ns = System.nanoTime() - began;
			++frames;
			cpuTotal += ns;
			cpuMaximum = Math.max(cpuMaximum, ns);
        }
    }

    /**
     * Renders from.color into to, with Step set to one source texel. Source is 1 only for the
     * first pass out of mask, and mask.depth is always bound to unit 1.
     */
    private static void downsample(Target from, Target to, boolean source, Matrix4f inverse) {
        bind(to);
		RenderSystem.setShader(() -> down);
        RenderSystem.setShaderTexture(0, from.color);
		RenderSystem.setShaderTexture(1, mask.depth);
        down.method_34582("Step").method_1255(1f / from.w, 1f / from.h);
        down.method_34582("Source").method_1251(source ? 1f : 0f);
		down.method_34582("InvProj").method_1250(inverse);
        triangle();
    }

    /**
     * Step is the blur direction scaled to source texels; for a 691-wide halfA, the horizontal
     * pass gets 1.65 / 691 in x and 0 in y.
     */
    private static void gaussian(Target from, Target to, float x, float y) {
        bind(to);
		RenderSystem.setShader(() -> blur);
        RenderSystem.setShaderTexture(0, from.color);
        blur.method_34582("Step").method_1255(x / from.w, y / from.h);
        triangle();
    }

    /**
     * One triangle with corners (-1,-1), (3,-1) and (-1,3) covers the whole clip square from -1 to
     * 1, and its UVs run 0 to 2 so they span 0 to 1 across that square.
     */
    private static void triangle() {
        class_287 b = class_289.method_1348().method_1349();
		b.method_1328(class_293.class_5596.field_27379, class_290.field_1585);
        b.method_22912(-1D, -1D, 0D).method_22913(0f, 0f).method_1344();
        b.method_22912(3D, -1D, 0D).method_22913(2f, 0f).method_1344();
        b.method_22912(-1D, 3D, 0D).method_22913(0f, 2f).method_1344();
        class_286.method_43433(b.method_1326());
    }

    /**
     * Every pass goes through here so the viewport always matches the target being written.
     */
    private static void bind(Target target) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, target.fbo);
        GL11.glViewport(0, 0, target.w, target.h);
    }

    /**
     * Returns early when the key still matches. Otherwise it reads the main depth texture's
     * format, picks the mask size and rebuilds all five targets; on failure the targets are freed
     * and the exception is rethrown.
     */
    private static void targets(int w, int h, int mainDepth) {
        if (mask != null && sourceWidth == w && sourceHeight == h && sourceDepth == mainDepth
                && targetQuality == BigBangMod.CONFIG.visualQuality) return;
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(mainDepth);
        // Queries level 0 of the texture just bound on unit 0, which is the main depth texture.
        int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        int componentBits = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL30.GL_TEXTURE_DEPTH_SIZE);
        int componentType = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL30.GL_TEXTURE_DEPTH_TYPE);
        if (format != GL11.GL_DEPTH_COMPONENT && format != GL14.GL_DEPTH_COMPONENT16
                && format != GL14.GL_DEPTH_COMPONENT24 && format != GL14.GL_DEPTH_COMPONENT32
                && format != GL30.GL_DEPTH_COMPONENT32F && format != GL30.GL_DEPTH24_STENCIL8
                && format != GL30.GL_DEPTH32F_STENCIL8) {
            throw new IllegalStateException("Unsupported source depth format " + format);
        }
        // With visualQuality 1 the scale is capped at 0.72, so 1920x1080 becomes 1382x777.
        double scale = Math.min(1D, Math.sqrt(PIXELS / Math.max(1D, (double) w * h)));
        if (BigBangMod.CONFIG.visualQuality == 1) scale = Math.min(scale, 0.72D);
        int nw = Math.max(2, (int) Math.floor(w * scale)), nh = Math.max(2, (int) Math.floor(h * scale));
        // Skips the rebuild when the computed size, format and depth texture would produce
        // identical targets.
        if (mask != null && width == nw && height == nh && depthFormat == format && sourceDepth == mainDepth) return;
        // The key is recorded before allocation; if allocation throws, disposeTargets zeroes the
        // size fields and nulls mask, forcing a rebuild next time.
        disposeTargets();
        width = nw;
        height = nh;
        depthFormat = format;
        sourceDepth = mainDepth;
        sourceWidth = w;
        sourceHeight = h;
        targetQuality = BigBangMod.CONFIG.visualQuality;
        try {
            mask = new Target(nw, nh, format);
            // Integer halves and quarters with a floor of 2, such as 1382x777 to 691x388 and
            // 345x194; these targets get no depth texture because format is 0.
            halfA = new Target(Math.max(2, nw / 2), Math.max(2, nh / 2), 0);
            halfB = new Target(halfA.w, halfA.h, 0);
            quarterA = new Target(Math.max(2, nw / 4), Math.max(2, nh / 4), 0);
            quarterB = new Target(quarterA.w, quarterA.h, 0);
            // Depth blits need matching storage, so differing depth bits or types throw; a value
            // of 0 is treated as unreported and skips that comparison.
            if ((componentBits > 0 && mask.depthBits > 0 && componentBits != mask.depthBits)
                    || (componentType != 0 && mask.depthType != 0 && componentType != mask.depthType)) {
                throw new IllegalStateException("Solar depth storage mismatch: source " + componentBits
                        + " bits/type " + componentType + ", target " + mask.depthBits + " bits/type " + mask.depthType);
            }
            BigBangMod.LOGGER.info("Supernova source-only HDR targets ready {}x{} depth format {}, source/target bits {}/{}, type {}/{}",
                    nw, nh, format, componentBits, mask.depthBits, componentType, mask.depthType);
        } catch (RuntimeException failure) {
            disposeTargets();
            throw failure;
        }
    }

    /**
     * Owns one framebuffer with an RGBA16F colour texture (linear, clamped) and, when format is
     * nonzero, a depth texture of that format.
     */
    private static final class Target {
        final int w, h;
        int fbo, color, depth;
        int depthBits, depthType;
        Target(int w, int h, int format) {
            this.w = w;
            this.h = h;
            // On any failure close deletes whatever names were already created before the
            // exception propagates.
            try {
                fbo = GL30.glGenFramebuffers();
                color = GL11.glGenTextures();
                RenderSystem.bindTexture(color);
                setupTexture(GL11.GL_LINEAR);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, w, h, 0, GL11.GL_RGBA,
                        GL11.GL_FLOAT, (ByteBuffer) null);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color, 0);
                if (format != 0) {
                    depth = GL11.glGenTextures();
                    RenderSystem.bindTexture(depth);
                    setupTexture(GL11.GL_NEAREST);
                    // Comparison mode is off so shaders sampling this texture read stored depth
                    // values instead of comparison results.
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
                    // Formats with stencil need the depth-stencil pixel format, a packed type and
                    // the depth-stencil attachment point.
                    boolean packed = format == GL30.GL_DEPTH24_STENCIL8 || format == GL30.GL_DEPTH32F_STENCIL8;
                    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, w, h, 0, packed ? GL30.GL_DEPTH_STENCIL
                                    : GL11.GL_DEPTH_COMPONENT,
                            packed ? (format == GL30.GL_DEPTH32F_STENCIL8 ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
                                    : GL30.GL_UNSIGNED_INT_24_8) : GL11.GL_FLOAT, (ByteBuffer) null);
                    depthBits = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL30.GL_TEXTURE_DEPTH_SIZE);
                    depthType = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL30.GL_TEXTURE_DEPTH_TYPE);
                    GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, packed ? GL30.GL_DEPTH_STENCIL_ATTACHMENT
                            : GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
                }
                GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
                GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
                // An incomplete framebuffer throws, and the surrounding catch releases this
                // target.
                int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
                if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                    throw new IllegalStateException("Solar HDR target incomplete " + status);
                }
            } catch (RuntimeException failure) {
                close();
                throw failure;
            }
        }
        private static void setupTexture(int filter) {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }
        /**
         * Names are zeroed after deletion, so a second close deletes nothing.
         */
        void close() {
            if (color != 0) RenderSystem.deleteTexture(color);
            if (depth != 0) RenderSystem.deleteTexture(depth);
            if (fbo != 0) GL30.glDeleteFramebuffers(fbo);
            fbo = 0;
            depth = 0;
            color = 0;
        }
    }

	/**
	 * Captures framebuffer bindings, active unit, depth function, program, blend equations,
	 * stencil enable, viewport, clear colour, colour mask and units 0 to 2 at construction, and
	 * writes them back in close.
	 */
	private static final class State implements AutoCloseable {
		final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		final int depth = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
		final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		final int equation = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
		final int equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
		final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
		final int[] viewport = new int[4];
        final int[] textures = new int[3];
        final float[] clear = new float[4];
        final boolean[] colorMask = new boolean[4];

		/**
		 * Each of units 0 to 2 is made active to read its 2D binding, then the captured active
		 * unit is restored.
		 */
		State() {
			GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
            ByteBuffer mask = BufferUtils.createByteBuffer(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            for (int i = 0; i < 4; i++) colorMask[i] = mask.get(i) != 0;
            for (int i = 0; i < 3; i++) {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            }
            RenderSystem.activeTexture(active);
            // All colour channels are enabled so the clear and every pass write fully; close
            // restores the captured mask.
            GL11.glColorMask(true, true, true, true);
		}

		@Override
		public void close() {
            if (composite != null) composite.method_34585();
			GlStateManager._glUseProgram(program);
			for (int i = 0; i < 3; i++) {
				RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                RenderSystem.bindTexture(textures[i]);
			}
			RenderSystem.activeTexture(active);
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
			GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
			GL20.glBlendEquationSeparate(equation, equationAlpha);
			if (stencil) GL11.glEnable(GL11.GL_STENCIL_TEST);
			else GL11.glDisable(GL11.GL_STENCIL_TEST);
			GL11.glDepthFunc(depth);
            GL11.glClearColor(clear[0], clear[1], clear[2], clear[3]);
            GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
            class_286.method_43436();
		}
	}

    /**
     * Nulls every target and zeroes the size and key fields; a null mask alone is enough to make
     * the next targets call rebuild.
     */
    private static void disposeTargets() {
		if (mask != null) mask.close();
        if (halfA != null) halfA.close();
        if (halfB != null) halfB.close();
        if (quarterA != null) quarterA.close();
        if (quarterB != null) quarterB.close();
        quarterB = null;
        quarterA = null;
        halfB = null;
        halfA = null;
		mask = null;
        sourceHeight = 0;
        sourceWidth = 0;
        sourceDepth = 0;
        height = 0;
		width = 0;
    }

    /**
     * Deleting GL objects needs the render thread, so calls from other threads are queued there.
     * Resetting failed lets bloom try again, and the timing totals restart.
     */
    public static void clear() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(SupernovaBloom::clear);
            return;
        }
		disposeTargets();
		failed = false;
		cpuMaximum = 0L;
		cpuTotal = 0L;
		frames = 0L;
	}
}
