// Stand-in for the host's KeyboardInput (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Movement from the keyboard: the pressing flags are set by the keys held, and each tick turns them into movement. */
public class class_743 extends class_744 {
	public class_743(GameOptions settings) {}

	/** Forward and back, left and right cancel out; sneaking (slowDown) scales the movement by the factor. */
	@Override public void tick(boolean slowDown, float slowDownFactor) {
		field_3905 = axis(field_3910, field_3909);
		field_3907 = axis(field_3908, field_3906);
		if (slowDown) {
			field_3905 *= slowDownFactor;
			field_3907 *= slowDownFactor;
		}
	}

	private static float axis(boolean positive, boolean negative) { return positive == negative ? 0.0F : positive ? 1.0F : -1.0F; }
}
