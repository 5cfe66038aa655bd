/*
 * Draws every stored death beam effect at the end of world rendering, in three batched passes for
 * each effect. The first pass lays camera-facing strips along each ray's trail with the strip
 * shader, plus spiralling intake ribbons during warm-up. The second pass adds additive glow
 * billboards at each head and expanding impact sparks. The third draws rings at launch and at each
 * impact. Per-frame budgets shared across active presentations bound the vertex counts, and all
 * render state changed at the start is restored in a finally block.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.DeathBeamMath;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_277;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.joml.Matrix4f;

public final class DeathBeamRenderer {
	public static class_5944 shader;
	public static class_5944 beamShader;
	private static final class_277 RESET = new class_277();
	private static final float[] RED = { 1, 0.018f, 0.065f }, HOT = { 1, 0.91f, 0.88f };

	/**
	 * Binds the program, sets its Time and Mode uniforms and starts a fresh buffer; each pass must
	 * reach end before the next begin.
	 */
	private static class_287 begin(class_5944 program, float time, int mode) {
		RenderSystem.setShader(() -> program);
		program.method_34582("Time").method_1251(time);
		program.method_34582("Mode").method_35649(mode);
		class_287 buffer = class_289.method_1348().method_1349();
		buffer.method_1328(class_293.class_5596.field_27382, class_290.field_20887); return buffer;
	}
	private static class_287 begin(float time, int mode) { return begin(shader, time, mode); }
	private static void end(class_287 buffer) { class_286.method_43433(buffer.method_1326()); }
	/**
	 * 1 while the ray is still flying, then falls by smooth((tick - ended) / 20), reaching 0 after
	 * 20 ticks.
	 */
	private static float rayFade(DeathBeamClient.Ray ray, double tick) {
		return ray.ended < 0 ? 1 : (float) (1 - DeathBeamMath.smooth((tick - ray.ended) / 20.0));
	}

	public static void render(WorldRenderContext ctx) {
		if (shader == null || beamShader == null || DeathBeamClient.EFFECTS.isEmpty()) return;
		class_243 camera = ctx.camera().method_19326();
		class_4587 matrices = ctx.matrixStack();
		matrices.method_22903();
		// Translating by minus the camera position lets every vertex be given in world
		// coordinates.
		matrices.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
		Matrix4f matrix = matrices.method_23760().method_23761();
		RenderSystem.setShader(() -> shader);
		RenderSystem.enableBlend();
		// Additive blending (source alpha, one) for the glow passes; the trail pass switches back
		// to default blending.
		RenderSystem.blendFunc(770, 1);
		RenderSystem.enableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		// Budgets shrink with load: one active presentation gives 36 trail samples and 12 sparks,
		// 4 give 9 and 3, and 10 hit the floors of 6 and 3.
		int active = Math.max(1, PresentationBudget.active());
		int sampleBudget = Math.max(6, 36 / active);
		int sparkBudget = Math.max(3, 12 / active);
		double worldTick = class_310.method_1551().field_1687.method_8510() + ctx.tickDelta();
		try {
			for (DeathBeamClient.Effect e : DeathBeamClient.EFFECTS.values()) {
				// Effects whose origin is more than 160 blocks from the camera are skipped.
				if (e.origin.method_1025(camera) > 160.0 * 160.0) continue;
				float age = e.age(ctx.tickDelta()), time = age / 20.0f;
				boolean warming = age < 60f;
				double charge = DeathBeamMath.smooth(age / 60.0f);
				// The near-camera cut is applied only after warm-up and only while no cinematic is
				// running.
				boolean closeClip = !warming && !CinematicController.active();
				RenderSystem.defaultBlendFunc();
				class_287 buffer = begin(beamShader, time, 1);
				for (int i = 0; i < 10; i++) {
					DeathBeamClient.Ray ray = e.rays[i];
					float fade = rayFade(ray, worldTick);
					if (fade <= 0) continue;
					class_243 head = ray.position(ctx.tickDelta());
					List<class_243> points = ray.renderTrail;
					points.clear();
					points.addAll(ray.trail);
					// The last trail point is replaced by the interpolated head, so the beam ends
					// exactly where the glow is drawn.
					if (points.size() > 1) points.set(points.size() - 1, head);
					// With 60 points and a budget of 36, the stride is ceil(59 / 36) = 2. The loop
					// runs past the end by one stride, and clamping at to the last index closes
					// the final segment (j = 60 gives points 58 to 59); a single point breaks at
					// once.
					int stride = Math.max(1, (int) Math.ceil((points.size() - 1) / (double) sampleBudget));
					for (int j = stride; j < points.size() + stride; j += stride) {
						int at = Math.min(points.size() - 1, j), prior = Math.max(0, j - stride);
						if (at <= prior) break;
						class_243 a = points.get(prior), z = points.get(at);
						if (a.method_1025(z) < 1.0e-5) continue;
						// Width and brightness taper from 0.30 at the oldest point to 1.0 at the
						// head.
						float taper = (float) (0.30 + 0.70 * at / Math.max(1.0, points.size() - 1));
						float opacity = fade * taper;
						beamStrips(buffer, matrix, a, z, camera, opacity, taper, closeClip);
					}
					if (warming) {
						EnergyRenderer.Frame hand = new EnergyRenderer.Frame(e.aim);
						// Each ray's intake phase cycles from 0 to 1 at 0.038 per tick, offset by
						// index, so particles spiral inward at staggered times while the radius
						// grows with charge.
						double intake = (age * 0.038 + i * 0.127) % 1.0;
						double r = (1 - intake) * (0.42 + charge * 0.40);
						double theta = i * 2.39996 + time * 1.2;
						class_243 p = head.method_1019(hand.at(Math.cos(theta) * r, Math.sin(theta) * r, -0.22 * (1 - intake)));
						EnergyRenderer.ribbon(buffer, matrix, p, p.method_35590(head, 0.28), hand.u, 0.007 + charge * 0.008, RED, (float) (charge * 0.52));
					}
				}
				end(buffer);
				RenderSystem.blendFunc(770, 1);
				buffer = begin(time, 0);
				for (int i = 0; i < 10; i++) {
					DeathBeamClient.Ray ray = e.rays[i];
					float fade = rayFade(ray, worldTick);
					if (fade <= 0) continue;
					class_243 head = ray.position(ctx.tickDelta());
					EnergyRenderer.Frame face = new EnergyRenderer.Frame(camera.method_1020(head));
					// Reaches 1 at age 60, growing the outer glow over the last 12 ticks of
					// warm-up.
					double prelaunch = DeathBeamMath.smooth((age - 60f + 12) / 12.0f);
					EnergyRenderer.billboard(buffer, matrix, face, head, warming ? 0.035 + charge * 0.018 : 0.105, HOT, fade * 0.82f);
					EnergyRenderer.billboard(buffer, matrix, face, head, warming ? 0.12 + prelaunch * 0.07 : 0.30, RED, fade * 0.28f);
					// Sparks for rays that ended with status 1 or 2 spread 0.13 blocks per tick
					// sideways and 0.04 forward; a near-zero direction falls back to the aim.
					if (ray.ended >= 0 && ray.status < 3) {
						double t = worldTick - ray.ended;
						EnergyRenderer.Frame impact = new EnergyRenderer.Frame(ray.direction.method_1027() < 1.0e-3 ? e.aim : ray.direction);
						for (int k = 0; k < sparkBudget; k++) {
							double a = k * Math.PI * 2 / sparkBudget;
							class_243 spark = head.method_1019(impact.at(Math.cos(a) * t * 0.13, Math.sin(a) * t * 0.13, t * 0.04));
							EnergyRenderer.billboard(buffer, matrix, face, spark, 0.035, HOT, fade * 0.55f);
						}
					}
				}
				end(buffer);
				buffer = begin(time, 2);
				// For 9 ticks after launch, one ring at each of hand origins 2 and 7 grows 0.07
				// blocks per tick as its alpha drops from 0.55 to 0.
				if (age >= 60f && age < 69f) {
					float launch = 1 - (age - 60f) / 9f;
					EnergyRenderer.Frame f = new EnergyRenderer.Frame(e.aim);
					for (int hand = 0; hand < 2; hand++) EnergyRenderer.ring(buffer, matrix, f,
							DeathBeamMath.handOrigin(e.origin, e.aim, hand * 5 + 2),
							0.06 + (age - 60f) * 0.07, 0.015, RED, launch * 0.55f);
				}
				// Impact rings grow 0.09 blocks per tick from the last received head.
				for (DeathBeamClient.Ray ray : e.rays) {
					float fade = rayFade(ray, worldTick);
					if (ray.ended >= 0 && ray.status < 3 && fade > 0)
						EnergyRenderer.ring(buffer, matrix, new EnergyRenderer.Frame(ray.direction.method_1027() < 1.0e-3 ? e.aim : ray.direction),
								ray.head, 0.12 + (worldTick - ray.ended) * 0.09, 0.023, RED, fade * 0.42f);
				}
				end(buffer);
			}
		} finally {
			matrices.method_22909();
			RenderSystem.depthMask(true);
			RenderSystem.enableCull();
			RESET.method_1244();
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableBlend();
			RenderSystem.setShader(class_757::method_34541);
		}
	}

	// When clipping, leaves out the part of the segment that passes within 1.4 blocks of the camera.
	private static void beamStrips(class_287 buffer, Matrix4f m, class_243 a, class_243 z,
			class_243 camera, float opacity, float taper, boolean clip) {
		class_243 movement = z.method_1020(a); double length = movement.method_1027();
		if (length < 1.0e-5) return;
		if (!clip) { layers(buffer, m, a, z, camera, opacity, taper); return; }
		class_243 relative = a.method_1020(camera);
		// Solves |a + t·movement − camera|² = 1.4² for t, with length, the squared length, as the
		// leading coefficient. Camera at the origin with a = (−5,0,0) and z = (5,0,0) gives a
		// discriminant of 784, root 28, enter 0.36 and exit 0.64, so x from −1.4 to 1.4 is
		// dropped.
		double projection = 2 * relative.method_1026(movement);
		double constant = relative.method_1027() - 1.4 * 1.4;
		double discriminant = projection * projection - 4 * length * constant;
		if (discriminant <= 0) { layers(buffer, m, a, z, camera, opacity, taper); return; }
		double root = Math.sqrt(discriminant);
		double enter = (-projection - root) / (2 * length), exit = (-projection + root) / (2 * length);
		// No crossing, or a sphere that lies wholly before or after the segment, draws the segment
		// whole.
		if (exit <= 0 || enter >= 1) { layers(buffer, m, a, z, camera, opacity, taper); return; }
		if (enter > 0) layers(buffer, m, a, a.method_35590(z, Math.min(1, enter)), camera, opacity, taper);
		if (exit < 1) layers(buffer, m, a.method_35590(z, Math.max(0, exit)), z, camera, opacity, taper);
	}

	/**
	 * Three strips per segment: a red core, a thin hot centre that widens with taper, and a wide
	 * faint red halo.
	 */
	private static void layers(class_287 buffer, Matrix4f m, class_243 a, class_243 z,
			class_243 camera, float opacity, float taper) {
		if (a.method_1025(z) < 1.0e-6) return;
		strip(buffer, m, a, z, camera, 0.02, RED, opacity * 0.72f);
		strip(buffer, m, a, z, camera, 0.003 + 0.002 * taper, HOT, opacity * 0.35f);
		strip(buffer, m, a, z, camera, 0.045, RED, opacity * 0.035f);
	}
	private static void strip(class_287 buffer, Matrix4f m, class_243 a, class_243 z,
			class_243 camera, double width, float[] color, float alpha) {
		class_243 axis = z.method_1020(a), toward = camera.method_1020(a.method_35590(z, 0.5));
		// The side vector is perpendicular to both the beam and the line to the camera, so the
		// quad faces the viewer; looking straight down the beam falls back to the frame's u axis.
		class_243 side = axis.method_1036(toward).method_1029();
		if (side.method_1027() < 1.0e-3) side = new EnergyRenderer.Frame(axis).u;
		double angular = width > 0.03 ? 0.0022
				: width > 0.01 ? 0.0012
				: 0.00045;
		// The offset is capped by distance times an angular factor, so a 0.02 strip shrinks to
		// 0.012 at 10 blocks and reaches 0.02 from about 17 blocks.
		class_243 offA = side.method_1021(Math.min(width, a.method_1022(camera) * angular));
		class_243 offZ = side.method_1021(Math.min(width, z.method_1022(camera) * angular));
		EnergyRenderer.quad(buffer, m, a.method_1020(offA), z.method_1020(offZ), z.method_1019(offZ), a.method_1019(offA),
				color, alpha, 0, 0, (float) a.method_1022(z), 1);
	}
}
