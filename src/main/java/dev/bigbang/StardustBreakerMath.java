/*
 * Pure timing and geometry helpers that drive the strike's phases. The timeline is charge 0–60,
 * flight 60–92 and end 176. smooth is smoothstep on input clamped to 0..1.
 */
package dev.bigbang;

import net.minecraft.class_243;

public final class StardustBreakerMath {
	public static final int CHARGE = 60;
	public static final int FLIGHT = 32;
	public static final int IMPACT = CHARGE + FLIGHT;
	public static final int END = IMPACT + 84;

	private StardustBreakerMath() {}

	public static double clamp(double value) {
		return Math.max(0, Math.min(1, value));
	}

	public static double smooth(double value) {
		value = clamp(value);
		return value * value * (3 - 2 * value);
	}

	/**
	 * Horizontal perpendicular to the aim; when the aim is nearly vertical the cross product
	 * vanishes and the x axis is used.
	 */
	public static class_243 side(class_243 aim) {
		class_243 s = aim.method_1036(new class_243(0, 1, 0)).method_1029();
		return s.method_1027() < 0.01 ? new class_243(1, 0, 0) : s;
	}

	/**
	 * Example at age 60: lift is smooth(2.4) = 1 and throwing is smooth(0.5) = 0.5. That gives a
	 * side offset of 0.56 × 0.85 = 0.476, forward 0.53 and height +0.32.
	 */
	public static class_243 hand(class_243 eye, class_243 aim, double age, boolean right) {
		double lift = smooth(age / 25);
		double throwing = smooth((age - CHARGE + 6) / 12);
		return eye.method_1019(side(aim).method_1021((right ? 1 : -1) * (0.44 + 0.12 * lift) * (1 - throwing * 0.3)))
			.method_1019(aim.method_1021(0.12 + throwing * 0.82))
			.method_1031(0, -0.56 + lift * 1.14 - throwing * 0.52, 0);
	}

	public static class_243 path(class_243 origin, class_243 contact, class_243 aim, double age) {
		// t rises linearly over 32 ticks; the sine arc peaks at t = 0.5 (age 76), 0.42 sideways
		// and 0.9 up.
		double t = clamp((age - CHARGE) / FLIGHT);
		return origin.method_35590(contact, t)
			.method_1019(side(aim).method_1021(Math.sin(Math.PI * t) * 0.42))
			.method_1031(0, Math.sin(Math.PI * t) * 0.9, 0);
	}

	/**
	 * Stays 0 until age 97 and reaches 1 at age 127.
	 */
	public static double dissolve(double age) {
		return smooth((age - IMPACT - 5) / 30);
	}

	/**
	 * Stays 1 until age 150 and falls to 0 at END, age 176.
	 */
	public static double fade(double age) {
		return 1 - smooth((age - END + 26) / 26);
	}

	/**
	 * A six-sector colour wheel with channels between 0.1 and 1. Phase 0.25 gives sector 1 with
	 * within 0.5, so {0.55, 1, 0.1}. A negative phase wraps through floor, so -0.25 behaves like
	 * 0.75.
	 */
	public static float[] prism(double phase) {
		double fraction = phase - Math.floor(phase);
		double scaled = fraction * 6;
		int sector = (int) scaled;
		float within = (float) (scaled - sector);
		float low = 0.1F;
		return switch (sector) {
			case 0 -> new float[] {1, low + within * 0.9F, low};
			case 1 -> new float[] {1 - within * 0.9F, 1, low};
			case 2 -> new float[] {low, 1, low + within * 0.9F};
			case 3 -> new float[] {low, 1 - within * 0.9F, 1};
			case 4 -> new float[] {low + within * 0.9F, low, 1};
			default -> new float[] {1, low, 1 - within * 0.9F};
		};
	}
}
