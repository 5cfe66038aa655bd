/*
 * Produces a cinematic view while HakaiClient.local() returns an effect, orbiting around the
 * midpoint between the player's lowered eye point and the effect's target. Static previousEffect,
 * previousPosition and frameTime carry state between frames for smoothing and are cleared when
 * there is no effect or player. The result blends from the vanilla camera in at the start and back
 * out near the effect's end.
 */
package dev.bigbang.client;

import dev.bigbang.SpiritBombMath;

import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Orbits the camera around the point between the caster and the target while the local effect plays,
 * blending in from and back out to the vanilla camera.
 */
public final class HakaiCamera {
	private static HakaiClient.Effect previousEffect;
	private static class_243 previousPosition;
	private static long frameTime;

	/**
	 * Returns null when no effect is playing, leaving the vanilla camera in charge.
	 */
	public static CinematicController.View view(class_243 vanilla, float delta) {
		HakaiClient.Effect fx = HakaiClient.local();
		class_310 mc = class_310.method_1551();
		if (fx == null || mc.field_1724 == null) {
			previousEffect = null;
			previousPosition = null;
			return null;
		}
		class_243 eye = mc.field_1724.method_5836(delta);
		class_243 caster = eye.method_1031(0, -0.55, 0);
		class_243 target = fx.position.method_1031(0, fx.height * 0.58, 0);
		class_243 away = target.method_1020(caster);
		away = new class_243(away.field_1352, 0, away.field_1350).method_1029();
		// If the flattened direction is near zero, as when the target is straight above or below,
		// the player's yaw gives the direction instead.
		if (away.method_1027() < 1.0e-1) away = class_243.method_1030(0, mc.field_1724.method_36454());
		class_243 side = new class_243(-away.field_1350, 0, away.field_1352);
		class_243 focus = caster.method_35590(target, .5);
		double age = fx.age(delta);
		double phase = SpiritBombMath.smooth((age / fx.duration - .06) / .82);
		double angle = 2.35 + 4.5553093477052 * phase;
		// At a distance of 10 the radius is 7.2 + 3.8 = 11; below 3.75 the 6.5 floor applies.
		double radius = Math.max(6.5D, caster.method_1022(target) * .72 + 3.8);
		class_243 desired = focus.method_1019(away.method_1021(Math.cos(angle) * radius))
			.method_1019(side.method_1021(Math.sin(angle) * radius))
			.method_1031(0, 2.2 + caster.method_1022(target) * .06, 0);
		desired = SpiritBombCamera.establish(mc, focus, desired);
		long now = System.nanoTime();
		double dt = (now - frameTime) / 1.0e9;
		// Smooth toward the new position unless the effect changed or frames were skipped
		if (previousEffect == fx && previousPosition != null && dt < .5) {
			// Frame-rate independent easing: at 60 fps dt ≈ 0.0167 gives alpha ≈ 0.125 of the way
			// to the new position.
			double alpha = 1 - Math.exp(-Math.max(1.0e-3, dt) * 8);
			desired = SpiritBombCamera.aboveGround(mc, previousPosition.method_35590(desired, alpha));
		}
		previousEffect = fx;
		previousPosition = desired;
		frameTime = now;
		// The blend grows with age/18 and shrinks once age passes 0.87 of the duration, over a
		// span of 0.18 of the duration.
		double blend = SpiritBombMath.smooth(age / 18)
			* (1 - SpiritBombMath.smooth((age - fx.duration * .87) / (fx.duration * .18)));
		class_243 position = vanilla.method_35590(desired, blend);
		// Looks 8 units ahead of the eye along the player's view, moving toward the focus as the
		// blend rises.
		class_243 look = eye.method_1019(class_243.method_1030(mc.field_1724.method_36455(), mc.field_1724.method_36454()).method_1021(8))
			.method_35590(focus, blend);
		return CinematicController.lookAt(position, look);
	}
}
