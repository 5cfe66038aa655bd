// Stand-in for the host's SkullBlockEntityModel (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** The model of a mob head: one head part turned by yaw and pitch. */
public class class_5598 {
	private final class_630 head = new class_630();

	/** Turns the head: yaw and pitch in degrees. */
	public void setHeadRotation(float animationProgress, float yaw, float pitch) {
		head.field_3675 = (float) Math.toRadians(yaw);
		head.field_3654 = (float) Math.toRadians(pitch);
	}

	/** Draws the head; the stand-in renderer draws nothing. */
	public void render(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) {}
}
