/*
 * Draws the world-space visuals of every running arcane effect each frame. render filters effects
 * by age and squared distance, then sets per-effect blend and depth state, picks a shader and
 * hands off to one painter per kind (donuts, mafuba, candy). Each painter fills one or more mode-1
 * batches with ribbons, arcs and rings, and one mode-2 batch with billboards, each opened by begin
 * and drawn by finish. The statics selected and detailScale are set by render for the current
 * effect and read by begin and budget, so the painters are only meaningful inside render's try
 * block, whose finally restores GL state and the default shader.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.ArcaneMath;
import dev.bigbang.BigBangMod;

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

public final class ArcaneRenderer {
	/**
	 * Shader programs assigned outside this class; render does nothing while energy is null, and
	 * vortex is optional, falling back to energy for MAFUBA.
	 */
	public static class_5944 energy;
	public static class_5944 vortex;
	/**
	 * Per-effect shader override read by begin; null means energy, and render's finally resets it
	 * to null.
	 */
	private static class_5944 selected;
	/**
	 * Level-of-detail multiplier set by render for each effect and read by budget; it is at most 1
	 * because the divisor is the square root of at least 1.
	 */
	private static double detailScale = 1;
	private static final class_277 RESET = new class_277();
	/**
	 * RGB triples in 0..1, used in pairs as an outer tint and a brighter core colour
	 * (GOLD/GOLDHOT, GREEN/MINT, PINK/ROSE).
	 */
	private static final float[] GOLD = {1, 0.59F, 0.055F};
	private static final float[] GOLDHOT = {1, 0.95F, 0.68F};
	private static final float[] GREEN = {0.045F, 0.76F, 0.24F};
	private static final float[] MINT = {0.38F, 0.9F, 0.55F};
	private static final float[] PINK = {1, 0.13F, 0.57F};
	private static final float[] ROSE = {1, 0.83F, 0.94F};
	private static final double TAU = Math.PI * 2;
	private static final class_243 UP = new class_243(0, 1, 0);
	/**
	 * One shared frame built from the up vector, reused for rings and ticks laid out flat around a
	 * point at foot level.
	 */
	private static final EnergyRenderer.Frame HORIZONTAL = new EnergyRenderer.Frame(UP);

	/**
	 * Binds the chosen shader and sets its Time uniform (callers pass age/20, ticks to seconds)
	 * and Mode uniform (1 for ribbon batches, 2 for billboard batches), then starts a fresh
	 * buffer; each call must be matched by finish before the next begin.
	 */
	private static class_287 begin(float time, int mode) {
		class_5944 shader = selected == null ? energy : selected;
		// The supplier captures the local, not the mutable static, so it keeps returning this
		// shader even if selected changes later.
		RenderSystem.setShader(() -> shader);
		shader.method_34582("Time").method_1251(time);
		shader.method_34582("Mode").method_35649(mode);
		class_287 b = class_289.method_1348().method_1349();
		b.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
		return b;
	}

	private static void finish(class_287 b) {
		class_286.method_43433(b.method_1326());
	}

	/**
	 * Depth test stays on so effects sit behind terrain, but depth writes are off so overlapping
	 * translucent layers do not hide each other; culling is off so flat ribbons show from both
	 * sides.
	 */
	private static void state() {
		RenderSystem.enableDepthTest();
		RenderSystem.disableCull();
		RenderSystem.enableBlend();
		RenderSystem.depthMask(false);
		// additive blending: SRC_ALPHA, ONE
		RenderSystem.blendFunc(770, 1);
	}

	/**
	 * Called once per frame with the world context; all geometry below is built in world
	 * coordinates and shifted by the camera translation pushed here.
	 */
	public static void render(WorldRenderContext context) {
		// Returns before any push or state change, so the finally block has nothing to undo on
		// this path.
		if (energy == null || ArcaneClient.EFFECTS.isEmpty()) return;
		class_4587 matrices = context.matrixStack();
		class_243 camera = context.camera().method_19326();
		matrices.method_22903();
		// Translates by minus the camera position so painters can pass absolute world positions;
		// popped again in finally.
		matrices.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
		// Captured once after the translation and shared by all painters; the jar's own push/pop
		// below does not change it.
		Matrix4f m = matrices.method_23760().method_23761();
		try {
			for (ArcaneClient.Effect e : ArcaneClient.EFFECTS.values()) {
				float age = e.age(context.tickDelta());
				// skip effects that are not running or farther than 220 blocks away
				if (age < 0 || age > e.end() || e.origin.method_1025(camera) > 48400) continue;
				// The jar is drawn for MAFUBA until 8 ticks after transform; its opacity is the
				// product of a stage window over ticks 8..24 and one minus a window from
				// transform-10 to transform+3.
				if (e.kind == ArcaneClient.Kind.MAFUBA && age < e.transform() + 8) {
					matrices.method_22903();
					matrices.method_22904(e.feet.field_1352, e.feet.field_1351 + 0.06, e.feet.field_1350);
					ArcaneItemRenderer.renderJar(matrices, age / 20, 1.4F, (float) (ArcaneMath.stage(age, 8, 24) * (1 - ArcaneMath.stage(age, e.transform() - 10, e.transform() + 3))));
					matrices.method_22909();
				}
				// 4096 is 64 squared, so beyond 64 blocks detail drops to 0.6, then it is divided
				// by the square root of the active presentation count; e.g. 4 active at 80 blocks
				// gives 0.6/2 = 0.3.
				detailScale = (e.origin.method_1025(camera) > 4096 ? 0.6 : 1) / Math.sqrt(Math.max(1, PresentationBudget.active()));
				// State is reapplied for every effect because the jar draw above and the vortex
				// branch below can leave a different blend function behind.
				state();
				selected = e.kind == ArcaneClient.Kind.MAFUBA && vortex != null ? vortex : energy;
				// The vortex shader draws with the default alpha blend instead of the additive
				// blend set in state.
				if (selected == vortex) RenderSystem.defaultBlendFunc();
				switch (e.kind) {
					case DONUTS -> donuts(e, age, context.tickDelta(), m, camera);
					case MAFUBA -> mafuba(e, age, context.tickDelta(), m, camera);
					case CANDY -> candy(e, age, context.tickDelta(), m, camera);
				}
			}
		} finally {
			// Runs on every exit, including exceptions from a painter, so the world renderer
			// always gets depth writes, culling, default blending and the default shader back.
			selected = null;
			matrices.method_22909();
			RESET.method_1244();
			RenderSystem.depthMask(true);
			RenderSystem.enableCull();
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableBlend();
			RenderSystem.setShader(class_757::method_34541);
		}
	}

	/**
	 * Builds a side vector by turning aim a quarter turn about the vertical axis, (-z, 0, x),
	 * normalised. A raised hand sits 0.12 along aim and 0.74 up from the eye; a lowered one 0.78
	 * along aim and 0.24 down. Either way it is 0.35 to the side given by e.right.
	 */
	public static class_243 hand(ArcaneClient.Effect e, float delta, boolean raised) {
		class_243 eye = e.eye(delta);
		class_243 side = new class_243(-e.aim.field_1350, 0, e.aim.field_1352).method_1029();
		return eye.method_1019(e.aim.method_1021(raised ? 0.12 : 0.78)).method_1019(side.method_1021(e.right ? 0.35 : -0.35)).method_1031(0, raised ? 0.74 : -0.24, 0);
	}

	/**
	 * Scales a full count by detailScale and by 0.65 when visualQuality is 0, never going below
	 * minimum; e.g. full 64 at detailScale 0.3 and quality 0 gives 64*0.3*0.65 = 12.48, truncated
	 * to 12.
	 */
	private static int budget(int full, int minimum) {
		return Math.max(minimum, (int) (full * detailScale * (BigBangMod.CONFIG.visualQuality == 0 ? 0.65 : 1)));
	}

	private static int segments() {
		return budget(64, 8);
	}

	/**
	 * Draws a circular arc in frame f as straight ribbon segments whose count is the full-circle
	 * segment budget scaled by extent/TAU, with at least 2; e.g. 64 segments and extent π give 32.
	 * Each segment's width runs along the radial direction at its mid-angle.
	 */
	private static void arc(class_287 b, Matrix4f m, EnergyRenderer.Frame f, class_243 centre, double radius, double width, double start, double extent, float[] tint, float alpha) {
		int count = Math.max(2, (int) (segments() * extent / TAU));
		for (int i = 0; i < count; i++) {
			double a = start + extent * i / count;
			double z = start + extent * (i + 1) / count;
			class_243 p = centre.method_1019(f.at(Math.cos(a) * radius, Math.sin(a) * radius, 0));
			class_243 q = centre.method_1019(f.at(Math.cos(z) * radius, Math.sin(z) * radius, 0));
			class_243 radial = f.at(Math.cos((a + z) * 0.5), Math.sin((a + z) * 0.5), 0);
			EnergyRenderer.ribbon(b, m, p, q, radial, width, tint, alpha);
		}
	}

	/**
	 * Draws the same full circle three times: a wide faint halo (4x width, 8.5% alpha), a middle
	 * band (1.6x, 45%) and a thin core in the core colour (0.44x, 80%), which the additive blend
	 * sums into a glow.
	 */
	private static void layeredRing(class_287 b, Matrix4f m, EnergyRenderer.Frame f, class_243 p, double r, double w, double rotation, float[] tint, float[] core, float alpha) {
		arc(b, m, f, p, r, w * 4, rotation, TAU, tint, alpha * 0.085F);
		arc(b, m, f, p, r, w * 1.6, rotation, TAU, tint, alpha * 0.45F);
		arc(b, m, f, p, r, w * 0.44, rotation, TAU, core, alpha * 0.8F);
	}

	/**
	 * Camera-facing frame so every spark's width lies across the view. Sparks step 2.399963 rad
	 * apart in angle and each has a cycle from 0 to 1 that moves it out from 0.8 to 1.45 times
	 * radius, lengthens it from 0.1 to 0.35 and fades it by 1-cycle. Widths rotate through 0.010,
	 * 0.014 and 0.018.
	 */
	private static void sparks(class_287 b, Matrix4f m, class_243 centre, class_243 camera, float age, double radius, int count, float[] tint, float opacity) {
		EnergyRenderer.Frame face = new EnergyRenderer.Frame(camera.method_1020(centre));
		count = budget(count, 3);
		for (int i = 0; i < count; i++) {
			double a = i * 2.399963 + age * 0.034;
			double cycle = (age * 0.035 + i * 0.083) % 1;
			double h = Math.sin(a * 1.43) * 0.75;
			class_243 dir = new class_243(Math.cos(a), h, Math.sin(a)).method_1029();
			class_243 p = centre.method_1019(dir.method_1021(radius * (0.8 + cycle * 0.65)));
			class_243 q = p.method_1019(dir.method_1021(0.1 + 0.25 * cycle));
			EnergyRenderer.ribbon(b, m, p, q, face.u, 0.01 + i % 3 * 0.004, tint, opacity * (float) (1 - cycle));
		}
	}

	/**
	 * Gold charge trace at the raised fingertip, then three rings that fly to the target and
	 * tighten after contact, a burst at transform, and a second billboard batch for the glows.
	 */
	private static void donuts(ArcaneClient.Effect e, float age, float delta, Matrix4f m, class_243 camera) {
		float time = age / 20;
		double charge = ArcaneClient.smooth(age / e.charge());
		class_243 fingertip = hand(e, delta, true);
		// The ratio passed to smooth is 0 two ticks before charge ends and 1 five ticks after, so
		// the trace fades around the end of charge.
		double remaining = 1 - ArcaneClient.smooth((age - e.charge() + 2) / 7);
		class_287 b = begin(time, 1);
		if (remaining > 0.001) {
			EnergyRenderer.Frame trace = new EnergyRenderer.Frame(new class_243(0.15, 1, 0.24));
			// The 0.03 rad floor keeps the arc from being zero length at charge 0, while its
			// radius grows from 0.17 to 0.81.
			double extent = Math.max(0.03, TAU * charge);
			arc(b, m, trace, fingertip, 0.17 + 0.64 * charge, 0.042, age * 0.11, extent, GOLD, (float) (remaining * 0.8));
			arc(b, m, trace, fingertip, 0.17 + 0.64 * charge, 0.012, age * 0.11, extent, GOLDHOT, (float) remaining);
			sparks(b, m, fingertip, camera, age, 0.45 + charge * 0.25, 18, GOLD, (float) (charge * remaining * 0.5));
		}
		if (age >= e.charge() && age < e.transform()) {
			for (int i = 0; i < 3; i++) {
				// Ring i launches 2i ticks after charge and flies for 10 ticks; its binding starts
				// 3i ticks after contact and runs for 12.
				double flight = ArcaneClient.smooth((age - e.charge() - i * 2) / 10);
				double binding = ArcaneClient.smooth((age - e.contact() - i * 3) / 12);
				// Ring targets sit at 0.23, 0.51 and 0.79 of the target's height.
				class_243 end = e.anchor(delta).method_1031(0, e.height * (0.23 + i * 0.28), 0);
				// Interpolates fingertip to target by flight and adds a sine arch that peaks
				// mid-flight at 0.5 + 0.13i blocks.
				class_243 p = fingertip.method_35590(end, flight).method_1031(0, Math.sin(flight * Math.PI) * (0.5 + i * 0.13), 0);
				double tension = ArcaneMath.stage(age, e.contact() + 10, e.transform() - 6);
				// Blends a loose radius 0.95 + 0.65*width into a tight one, max(0.28, 0.58*width)
				// plus a small wobble that tension damps out, as binding goes from 0 to 1.
				double radius = (0.95 + e.width * 0.65) * (1 - binding) + (Math.max(0.28, e.width * 0.58) + 0.014 * Math.sin(age * 0.44 + i) * (1 - tension)) * binding;
				// Pressure swells the ring width by up to 16% when tension is 0.5.
				double pressure = 1 + 0.16 * Math.sin(Math.PI * tension);
				EnergyRenderer.Frame plane = new EnergyRenderer.Frame(new class_243(Math.sin(age * 0.045 + i) * 0.12, 1, Math.cos(age * 0.038 + i) * 0.12));
				layeredRing(b, m, plane, p, radius, (0.052 + binding * 0.025) * pressure, age * 0.12 + i, GOLD, GOLDHOT, (float) Math.min(1.0, (age - e.charge() - i * 2) / 3.0));
				double lockAge = age - e.contact() - i * 3;
				// The flash decays with a 3.2-tick time constant and drops below the 0.025 cutoff
				// about 11.8 ticks after lock (3.2*ln 40).
				double accent = lockAge >= 0 ? Math.exp(-lockAge / 3.2) : 0;
				if (accent > 0.025) {
					for (int crack = 0; crack < 4; crack++) {
						// Four 0.22 rad crack arcs spaced a quarter turn apart, rotated 0.7 rad
						// more for each ring.
						double a = crack * TAU / 4 + i * 0.7;
						arc(b, m, plane, p, radius + 0.06, 0.016, a, 0.22, GOLDHOT, (float) (accent * 0.8));
					}
				}
				if (binding > 0.3) sparks(b, m, p, camera, age + i * 9, radius, 12, GOLDHOT, (float) (binding * 0.28));
			}
		}
		double burst = age - e.transform();
		if (burst >= 0 && burst < 14) {
			float fade = (float) (1 - ArcaneClient.smooth(burst / 14));
			class_243 p = e.feet.method_1031(0, e.height * 0.5, 0);
			new EnergyRenderer.Frame(camera.method_1020(p));
			// Three expanding rings in different planes (up, aim, and a tilted plane from (aim.z,
			// 0.2, -aim.x)) whose radii grow by 0.21, 0.255 and 0.30 per tick.
			for (int i = 0; i < 3; i++) layeredRing(b, m, new EnergyRenderer.Frame(i == 0 ? UP : (i == 1 ? e.aim : new class_243(e.aim.field_1350, 0.2, -e.aim.field_1352))), p, 0.6 + burst * (0.21 + i * 0.045), 0.035, age * 0.1, GOLD, GOLDHOT, fade * 0.6F);
			sparks(b, m, p, camera, age, 0.5 + burst * 0.19, 46, GOLDHOT, fade * 0.8F);
		}
		finish(b);
		// The ribbon batch is drawn first; glows go in a separate mode-2 batch.
		b = begin(time, 2);
		if (remaining > 0.001) EnergyRenderer.billboard(b, m, new EnergyRenderer.Frame(camera.method_1020(fingertip)), fingertip, 0.28 + charge * 0.42, GOLD, (float) (charge * remaining * 0.32));
		if (burst >= 0 && burst < 8) EnergyRenderer.billboard(b, m, new EnergyRenderer.Frame(camera.method_1020(e.feet)), e.feet.method_1031(0, e.height * 0.5, 0), 1.1 + burst * 0.14, GOLD, (float) ((1 - burst / 8) * 0.45));
		finish(b);
	}

	/**
	 * Returns the point at height fraction t on a spiral strand that starts 0.78 above the feet
	 * and makes 1.7 turns plus phase and the shared spiral angle. Radius grows with t^0.65,
	 * ripples by ±6% and is scaled by growth and by collapse^0.7; the collapse factor runs from 1
	 * down to 0.03. The partial tick is read from the client instance.
	 */
	private static class_243 funnel(ArcaneClient.Effect e, double t, double age, double phase) {
		double collapse = 1 - 0.97 * ArcaneMath.collapse(e.kind.shared, age);
		double growth = ArcaneMath.stage(age, e.charge(), 82);
		float delta = class_310.method_1551().method_1488();
		double turn = phase + ArcaneMath.spiral(age) + t * TAU * 1.7;
		double radius = (0.14 + ArcaneDragonPresentation.funnelRadius(e, delta) * Math.pow(t, 0.65)) * growth * (0.94 + 0.06 * Math.sin(t * 9 - age * 0.2)) * Math.pow(collapse, 0.7);
		double top = ArcaneDragonPresentation.funnelHeight(e, delta) * growth * collapse;
		return e.feet.method_1031(Math.cos(turn) * radius, 0.78 + t * top, Math.sin(turn) * radius);
	}

	/**
	 * Ground circle with ten ticks, gathering arcs at the lowered palm, funnel strands and falling
	 * packets, twin curls from palm to target, a ring on the target after contact, a flow into the
	 * jar while collapsing, then glows and a 24-tick seal flash.
	 */
	private static void mafuba(ArcaneClient.Effect e, float age, float delta, Matrix4f m, class_243 camera) {
		float time = age / 20;
		double charge = ArcaneMath.stage(age, 0, e.charge());
		// Funnel activity is the window from charge to contact times one minus the window from
		// transform-4 to transform+6.
		double active = ArcaneMath.stage(age, e.charge(), e.contact()) * (1 - ArcaneMath.stage(age, e.transform() - 4, e.transform() + 6));
		double collapse = ArcaneMath.collapse(e.kind.shared, age);
		class_243 jar = e.feet.method_1031(0, 0.78, 0);
		class_243 centre = ArcaneDragonPresentation.dragon(e) ? ArcaneDragonPresentation.centre(e, delta) : e.anchor(delta).method_1031(0, e.height * 0.52 * ArcaneClient.visualScale(e, delta), 0);
		class_243 palm = hand(e, delta, false);
		class_287 b = begin(time, 1);
		double grow = ArcaneMath.stage(age, 9, e.contact());
		double field = 1 - ArcaneMath.stage(age, e.transform() - 8, e.transform() + 8);
		if (field > 0.001) {
			// Radius is capped through min(2.4, 0.8*width); e.g. width 1 at full growth gives
			// 1.45.
			double radius = (0.65 + Math.min(2.4, e.width * 0.8)) * grow;
			layeredRing(b, m, HORIZONTAL, e.feet.method_1031(0, 0.045, 0), radius, 0.022, age * 0.035, GREEN, MINT, (float) (0.27 * grow * field));
			for (int i = 0; i < 10; i++) {
				double angle = i * TAU / 10 - age * 0.015;
				arc(b, m, HORIZONTAL, e.feet.method_1031(0, 0.065, 0), radius + 0.13, 0.023, angle, 0.15 + 0.24 * grow, GREEN, (float) (0.38 * grow * field));
				class_243 a = e.feet.method_1019(HORIZONTAL.at(Math.cos(angle) * (radius + 0.1), Math.sin(angle) * (radius + 0.1), 0)).method_1031(0, 0.065, 0);
				class_243 z = e.feet.method_1019(HORIZONTAL.at(Math.cos(angle) * (radius + 0.24), Math.sin(angle) * (radius + 0.24), 0)).method_1031(0, 0.065, 0);
				EnergyRenderer.ribbon(b, m, a, z, UP, 0.016, MINT, (float) (0.32 * grow * field));
			}
		}
		double gathering = 1 - ArcaneMath.stage(age, e.charge(), e.contact());
		if (gathering > 0.001) {
			EnergyRenderer.Frame castPlane = new EnergyRenderer.Frame(e.aim);
			for (int i = 0; i < 2; i++) {
				double turn = age * (i == 0 ? 0.095 : -0.08);
				arc(b, m, castPlane, palm, 0.13 + charge * (0.3 + i * 0.12), 0.018, turn, Math.max(0.04, TAU * charge), i == 0 ? GREEN : MINT, (float) (charge * gathering * 0.58));
			}
			sparks(b, m, palm, camera, age, 0.2 + charge * 0.35, 24, MINT, (float) (charge * gathering * 0.4));
		}
		if (active > 0.001) {
			int strands = budget(7, 3);
			int steps = budget(60, 12);
			for (int strand = 0; strand < strands; strand++) {
				// Strands are spread evenly in phase around the funnel.
				double phase = TAU * strand / strands;
				for (int j = 0; j < steps; j++) {
					double t = (double) j / steps;
					double z = (double) (j + 1) / steps;
					class_243 p = funnel(e, t, age, phase), q = funnel(e, z, age, phase);
					// Horizontal outward direction from the funnel axis, used as the width
					// direction so strands face outward.
					class_243 radial = new class_243(p.field_1352 - e.feet.field_1352, 0, p.field_1350 - e.feet.field_1350).method_1029();
					// Width grows with height and thins by up to 55% as collapse rises; the three
					// passes mirror layeredRing, with every third strand's core in MINT.
					double width = (0.048 + 0.1 * t) * (1 - 0.55 * collapse);
					float density = (float) (active * (0.93 - 0.4 * t));
					EnergyRenderer.ribbon(b, m, p, q, radial, width * 3.5, GREEN, density * 0.07F);
					EnergyRenderer.ribbon(b, m, p, q, radial, width * 1.3, GREEN, density * 0.34F);
					EnergyRenderer.ribbon(b, m, p, q, radial, width * 0.2, strand % 3 == 0 ? MINT : GREEN, density * 0.72F);
				}
			}
			int packets = budget(40, 6);
			for (int i = 0; i < packets; i++) {
				// As age grows the cycle fraction rises, so 1 minus it makes each packet's t fall
				// and packets slide down toward the base; the golden-angle phase spreads them
				// around.
				double t = Math.pow(1 - ((age * 0.021 + (double) i / packets) % 1), 0.7);
				// q trails 0.035 lower in t, clamped at 0, giving each packet a short streak.
				class_243 p = funnel(e, t, age, i * 2.399963), q = funnel(e, Math.max(0, t - 0.035), age, i * 2.399963);
				EnergyRenderer.ribbon(b, m, p, q, new EnergyRenderer.Frame(camera.method_1020(p)).u, 0.026 + i % 3 * 0.009, i % 4 == 0 ? MINT : GREEN, (float) (active * 0.67));
			}
			for (int i = 0; i < 3; i++) layeredRing(b, m, HORIZONTAL, jar.method_1031(0, i * 0.12, 0), 0.16 + i * 0.05, 0.014, age * 0.18 + i, GREEN, MINT, (float) (active * 0.63));
			EnergyRenderer.Frame channel = new EnergyRenderer.Frame(centre.method_1020(palm));
			double travel = ArcaneMath.stage(age, e.charge(), e.contact());
			for (int i = 0; i < 2; i++) {
				class_243 old = palm;
				// Two curls, offset by π, whose reach grows with travel; the sine envelope is zero
				// at both ends so they pinch at the palm and the target, and their amplitude
				// shrinks as collapse rises.
				for (int j = 1, channelSteps = budget(40, 10); j <= channelSteps; j++) {
					double t = travel * j / channelSteps;
					double curl = Math.sin(t * Math.PI) * (0.27 - 0.14 * collapse);
					double turn = t * TAU * 2 - age * 0.13 + i * Math.PI;
					class_243 p = palm.method_35590(centre, t).method_1019(channel.at(Math.cos(turn) * curl, Math.sin(turn) * curl, 0));
					EnergyRenderer.ribbon(b, m, old, p, new EnergyRenderer.Frame(camera.method_1020(p)).u, 0.026, GREEN, (float) (active * 0.5));
					old = p;
				}
			}
			if (age >= e.contact()) {
				// Target ring radius has a floor of 0.22 before visual scaling.
				double r = Math.max(0.22, ArcaneDragonPresentation.dragon(e) ? ArcaneDragonPresentation.radius(e, delta) : e.width * 0.62) * ArcaneClient.visualScale(e, delta);
				layeredRing(b, m, new EnergyRenderer.Frame(new class_243(0.18, 1, 0.12)), centre, r, 0.022, age * 0.2, GREEN, MINT, (float) (active * 0.45));
				sparks(b, m, centre, camera, age, r + 0.22, 18, MINT, (float) (active * 0.45));
			}
			if (collapse > 0.02) {
				EnergyRenderer.Frame flow = new EnergyRenderer.Frame(jar.method_1020(centre));
				class_243 old = centre;
				// Spiral from target centre into the jar whose amplitude shrinks to nothing as
				// collapse nears 1 and whose width tapers to half at the jar.
				for (int j = 1, mouthSteps = budget(28, 8); j <= mouthSteps; j++) {
					double t = (double) j / mouthSteps;
					double a = t * TAU * 2 - age * 0.28;
					double r = Math.sin(t * Math.PI) * 0.24 * (1 - collapse);
					class_243 p = centre.method_35590(jar, t).method_1019(flow.at(Math.cos(a) * r, Math.sin(a) * r, 0));
					EnergyRenderer.ribbon(b, m, old, p, new EnergyRenderer.Frame(camera.method_1020(p)).u, 0.035 * (1 - 0.5 * t), MINT, (float) (active * collapse * 0.7));
					old = p;
				}
			}
		}
		finish(b);
		b = begin(time, 2);
		if (gathering > 0.001) EnergyRenderer.billboard(b, m, new EnergyRenderer.Frame(camera.method_1020(palm)), palm, 0.24 + charge * 0.25, GREEN, (float) (charge * gathering * 0.22));
		if (active > 0.001) EnergyRenderer.billboard(b, m, new EnergyRenderer.Frame(camera.method_1020(jar)), jar, 0.31 + collapse * 0.17, GREEN, (float) (active * 0.28));
		// Seal effects last 24 ticks after transform; their ribbons get their own batch, begun
		// only inside that window.
		double seal = age - e.transform();
		if (seal >= 0 && seal < 24) {
			double f = 1 - ArcaneMath.stage(seal, 0, 24);
			EnergyRenderer.billboard(b, m, new EnergyRenderer.Frame(camera.method_1020(jar)), jar, 0.47 + seal * 0.016, MINT, (float) (f * 0.28));
		}
		finish(b);
		if (seal >= 0 && seal < 24) {
			b = begin(time, 1);
			float f = (float) (1 - ArcaneMath.stage(seal, 0, 24));
			layeredRing(b, m, HORIZONTAL, jar, 0.28 + seal * 0.058, 0.022, age * 0.1, GREEN, MINT, f * 0.54F);
			layeredRing(b, m, new EnergyRenderer.Frame(e.aim), jar, 0.27 + seal * 0.025, 0.015, -age * 0.1, GREEN, MINT, f * 0.35F);
			sparks(b, m, jar, camera, age, 0.28 + seal * 0.036, 32, MINT, f * 0.7F);
			finish(b);
		}
	}

	/**
	 * Pink emitter rings at the hand, a swaying beam with a counter-curl and beads that grows to
	 * the target as fire rises, tilted rings and a descending glaze line around the target after
	 * contact, a fixed-tick glint, and a finishing burst at the feet.
	 */
	private static void candy(ArcaneClient.Effect e, float age, float delta, Matrix4f m, class_243 camera) {
		float time = age / 20;
		double scale = ArcaneClient.visualScale(e, delta);
		double charge = ArcaneMath.stage(age, 0, e.charge());
		double fire = ArcaneMath.stage(age, e.charge(), e.contact());
		double beamFade = 1 - ArcaneMath.stage(age, e.transform() - 8, e.transform() + 2);
		double enchant = ArcaneMath.stage(age, e.contact(), e.contact() + 10);
		// Emitter sits 0.26 above the lowered hand position.
		class_243 start = hand(e, delta, false).method_1031(0, 0.26, 0);
		class_243 end = e.anchor(delta).method_1031(0, ArcaneDragonPresentation.height(e, delta) * 0.55 * scale, 0);
		class_287 b = begin(time, 1);
		if (beamFade > 0.001) {
			EnergyRenderer.Frame emitter = new EnergyRenderer.Frame(e.aim);
			layeredRing(b, m, emitter, start, 0.13 + 0.12 * charge, 0.015, age * 0.15, PINK, ROSE, (float) (charge * beamFade * 0.62));
			arc(b, m, emitter, start, 0.21 + 0.16 * charge, 0.011, -age * 0.12, Math.max(0.03, TAU * charge), ROSE, (float) (charge * beamFade * 0.35));
			sparks(b, m, start, camera, age, 0.16 + charge * 0.15, 12, PINK, (float) (charge * beamFade * 0.35));
			if (age >= e.charge()) {
				EnergyRenderer.Frame f = new EnergyRenderer.Frame(end.method_1020(start));
				class_243 previous = start;
				for (int j = 1, steps = budget(72, 14); j <= steps; j++) {
					// t is scaled by fire, so the beam's tip advances from start to end as fire
					// goes from 0 to 1.
					double t = fire * j / steps;
					double sway = Math.sin(t * Math.PI) * (0.24 + 0.045 * Math.sin(age * 0.15));
					double turn = t * TAU * 2.3 - age * 0.14;
					class_243 p = start.method_35590(end, t).method_1019(f.at(Math.cos(turn) * sway, Math.sin(turn) * sway, 0));
					class_243 side = new EnergyRenderer.Frame(camera.method_1020(p)).u;
					EnergyRenderer.ribbon(b, m, previous, p, side, 0.14, PINK, (float) (beamFade * 0.12));
					EnergyRenderer.ribbon(b, m, previous, p, side, 0.038, PINK, (float) (beamFade * 0.64));
					EnergyRenderer.ribbon(b, m, previous, p, side, 0.012, ROSE, (float) (beamFade * 0.83));
					previous = p;
				}
				class_243 old = start;
				for (int j = 1, curlSteps = budget(36, 8); j <= curlSteps; j++) {
					double t = fire * j / curlSteps;
					double curl = Math.sin(t * Math.PI) * 0.4;
					double turn = -t * TAU * 2 + age * 0.1;
					class_243 p = start.method_35590(end, t).method_1019(f.at(Math.cos(turn) * curl, Math.sin(turn) * curl, 0));
					EnergyRenderer.ribbon(b, m, old, p, new EnergyRenderer.Frame(camera.method_1020(p)).u, 0.012, PINK, (float) (beamFade * 0.35));
					old = p;
				}
				for (int i = 0, beads = budget(14, 3); i < beads; i++) {
					double t = ((double) i / beads + age * 0.016) % 1;
					// Beads cycle along the whole path; any beyond the current beam tip are
					// skipped.
					if (t > fire) continue;
					double sway = Math.sin(t * Math.PI) * 0.24;
					double turn = t * TAU * 2.3 - age * 0.14;
					class_243 p = start.method_35590(end, t).method_1019(f.at(Math.cos(turn) * sway, Math.sin(turn) * sway, 0));
					// Each bead is a 0.13-long dash along the frame's w axis.
					EnergyRenderer.ribbon(b, m, p, p.method_1019(f.w.method_1021(0.13)), new EnergyRenderer.Frame(camera.method_1020(p)).u, 0.02, ROSE, (float) (beamFade * 0.67));
				}
			}
		}
		if (age >= e.contact() && age < e.transform() + 5) {
			double fade = 1 - ArcaneMath.stage(age, e.transform() - 2, e.transform() + 5);
			double radius = Math.max(0.24, ArcaneDragonPresentation.radius(e, delta)) * scale;
			double height = ArcaneDragonPresentation.height(e, delta) * scale;
			class_243 centre = e.anchor(delta).method_1031(0, height * 0.5, 0);
			for (int i = 0; i < 3; i++) {
				double h = height * (0.16 + i * 0.32);
				EnergyRenderer.Frame tilt = new EnergyRenderer.Frame(new class_243(0.13 * Math.sin(age * 0.1 + i), 1, 0.13 * Math.cos(age * 0.1 + i)));
				layeredRing(b, m, tilt, e.anchor(delta).method_1031(0, h, 0), radius + 0.1, 0.015, age * 0.13 + i, PINK, ROSE, (float) (fade * enchant * 0.17));
			}
			double glaze = ArcaneMath.coating(age);
			// Maps glaze to a height fraction clamped to 0.08..0.96; e.g. glaze 0 gives 1.12 →
			// 0.96, glaze 0.5 gives 0.5, glaze 1 gives -0.12 → 0.08.
			double line = 1.12 - glaze * 1.24;
			class_243 boundary = e.anchor(delta).method_1031(0, Math.max(0.08, Math.min(0.96, line)) * height, 0);
			// The boundary ring fades out as glaze goes from 0.93 to 1.
			layeredRing(b, m, HORIZONTAL, boundary, radius + 0.07, 0.029, -age * 0.16, PINK, ROSE, (float) (fade * enchant * (1 - ArcaneMath.stage(glaze, 0.93, 1)) * 0.72));
			for (int i = 0, dust = budget(24, 4); i < dust; i++) {
				double t = ((double) i / dust + age * 0.017) % 1;
				double angle = t * TAU * 2 + age * 0.08;
				class_243 p = e.anchor(delta).method_1031(Math.cos(angle) * (radius + 0.13), height * t, Math.sin(angle) * (radius + 0.13));
				EnergyRenderer.ribbon(b, m, p, p.method_1031(0, 0.065, 0), new EnergyRenderer.Frame(camera.method_1020(p)).u, 0.01, ROSE, (float) (fade * enchant * 0.43));
			}
			sparks(b, m, centre, camera, age, radius + 0.24, 30, ROSE, (float) (fade * enchant * 0.17));
		}
		// Fixed tick window independent of the effect's phases: a stage from 98 to 104 times one
		// minus a stage from 106 to 114.
		double set = ArcaneMath.stage(age, 98, 104) * (1 - ArcaneMath.stage(age, 106, 114));
		if (set > 0.001) {
			class_243 glint = e.anchor(delta).method_1031(0, ArcaneDragonPresentation.height(e, delta) * scale * 0.6, 0);
			EnergyRenderer.Frame face = new EnergyRenderer.Frame(camera.method_1020(glint));
			// A dash of length 0.36*scale across the view, with its width along v.
			EnergyRenderer.ribbon(b, m, glint.method_1020(face.u.method_1021(0.18 * scale)), glint.method_1019(face.u.method_1021(0.18 * scale)), face.v, 0.025, ROSE, (float) (set * 0.62));
		}
		double finishAge = age - e.transform();
		if (finishAge >= 0 && finishAge < 28) {
			float fade = (float) (1 - ArcaneMath.stage(finishAge, 0, 28));
			class_243 p = e.feet.method_1031(0, 0.28, 0);
			sparks(b, m, p, camera, age, 0.15 + finishAge * 0.035, 30, ROSE, fade * 0.58F);
			layeredRing(b, m, HORIZONTAL, p, 0.16 + finishAge * 0.05, 0.02, age * 0.15, PINK, ROSE, fade * 0.42F);
			for (int i = 0; i < 6; i++) {
				double a = i * TAU / 6 - age * 0.035;
				arc(b, m, HORIZONTAL, p, 0.28 + finishAge * 0.025, 0.012, a, 0.28, ROSE, fade * 0.42F);
			}
		}
		finish(b);
		b = begin(time, 2);
		if (beamFade > 0.001) EnergyRenderer.billboard(b, m, new EnergyRenderer.Frame(camera.method_1020(start)), start, 0.19 + charge * 0.12, PINK, (float) (charge * beamFade * 0.2));
		// Target flash for 10 ticks after contact, sized from the effect height and capped at
		// 1.35.
		if (age >= e.contact() && age < e.contact() + 10) EnergyRenderer.billboard(b, m, new EnergyRenderer.Frame(camera.method_1020(end)), end, Math.min(1.35, e.height * 0.45 + 0.2), PINK, (float) ((1 - ArcaneMath.stage(age, e.contact(), e.contact() + 10)) * 0.2));
		if (finishAge >= 0 && finishAge < 10) EnergyRenderer.billboard(b, m, new EnergyRenderer.Frame(camera.method_1020(e.feet)), e.feet.method_1031(0, 0.28, 0), 0.38 + finishAge * 0.03, ROSE, (float) ((1 - ArcaneMath.stage(finishAge, 0, 10)) * 0.18));
		finish(b);
	}
}
