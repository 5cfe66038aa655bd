/*
 * Pure functions that turn consumed block count and age into radius, phase, per-tick feed budget,
 * scan reach and delivery delay, plus a debris position along its inward spiral.
 */
package dev.bigbang;

import net.minecraft.class_243;

/// Growth, timing and debris-path math for the Pretty Black Hole.
public final class PrettyBlackHoleMath {
	public static final int FEED_TICKS = 360;
	public static final int CINEMATIC_TICKS = 280;
	public static final int CRITICAL_BLOCKS = 8192;
	public static final double MAX_RADIUS = 10.0;

	private PrettyBlackHoleMath() {
	}

	/**
	 * Clamps t to 0..1 and applies smoothstep: 0 and 1 stay fixed, 0.5 gives 0.5.
	 */
	public static double smooth(double t) {
		t = Math.max(0, Math.min(1, t));
		return t * t * (3 - 2 * t);
	}

	public static double progress(int consumed) {
		return Math.max(0, Math.min(1, consumed / (double) CRITICAL_BLOCKS));
	}

	/**
	 * The cube root makes early growth fastest: 1024 consumed gives progress 0.125 and radius 1.2
	 * + 4.4 = 5.6. 8192 gives MAX_RADIUS.
	 */
	public static double radius(int consumed) {
		return 1.2 + 8.8 * Math.cbrt(progress(consumed));
	}

	/**
	 * Phase 1 starts at whichever comes first, CRITICAL_BLOCKS consumed or FEED_TICKS of age.
	 */
	public static int phase(int age, int consumed) {
		return consumed < CRITICAL_BLOCKS && age < FEED_TICKS ? 0 : 1;
	}

	/**
	 * Ranges from 24 to 96. Progress 0.25 gives 24 + 36 = 60.
	 */
	public static int feedBudget(int consumed) {
		return Math.min(96, 24 + (int) (72 * Math.sqrt(progress(consumed))));
	}

	/**
	 * Ranges from 6 to 24. Progress 0.125 gives 6 + 9 = 15.
	 */
	public static int reach(int consumed) {
		return Math.min(PrettyBlackHoleTerrain.MAX_REACH, 6 + (int) (18 * Math.cbrt(progress(consumed))));
	}

	/**
	 * 0.8 ticks per block, clamped to 66..86: distance 10 gives 74, and 25 or more gives 86.
	 */
	public static int deliveryDelay(double distance) {
		return Math.max(66, Math.min(86, 66 + (int) (distance * 0.8)));
	}

	/**
	 * Rotates the horizontal offset by t² × 2.8 radians and shrinks it by 1 − smooth(t). It adds a
	 * lift of sin(πt) × 3, which peaks at 3 when t is 0.5. At t = 1 the result is center.
	 */
	public static class_243 debris(class_243 from, class_243 center, double progress) {
		double t = Math.max(0, Math.min(1, progress));
		double pull = smooth(t);
		class_243 delta = from.method_1020(center);
		double angle = t * t * 2.8;
		double cosAngle = Math.cos(angle), sinAngle = Math.sin(angle);
		double remaining = 1 - pull;
		return center.method_1031(
				(delta.field_1352 * cosAngle - delta.field_1350 * sinAngle) * remaining,
				delta.field_1351 * remaining + Math.sin(t * Math.PI) * 3,
				(delta.field_1352 * sinAngle + delta.field_1350 * cosAngle) * remaining
		);
	}
}
