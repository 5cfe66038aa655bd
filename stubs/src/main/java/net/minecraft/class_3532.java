// Stand-in for the host's MathHelper (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class class_3532 {
	public static int method_15340(int v, int min, int max) { return v < min ? min : Math.min(v, max); } // clamp
	public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); } // clamp
	public static int method_15357(double v) { return (int) Math.floor(v); } // floor
	public static int method_15384(double v) { return (int) Math.ceil(v); } // ceil
	/** The angle in degrees brought into [-180, 180). */
	public static float method_15393(float degrees) { // wrapDegrees
		float a = degrees % 360f;
		if (a >= 180f) a -= 360f;
		if (a < -180f) a += 360f;
		return a;
	}
}
