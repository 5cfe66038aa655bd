// Stand-in for the host's ModelTransform (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** A model part's pivot (in model pixels) and its rotation (radians), as one value. */
public class class_5603 {
	public final float pivotX, pivotY, pivotZ;
	public final float pitch, yaw, roll;

	public class_5603(float pivotX, float pivotY, float pivotZ, float pitch, float yaw, float roll) {
		this.pivotX = pivotX; this.pivotY = pivotY; this.pivotZ = pivotZ;
		this.pitch = pitch; this.yaw = yaw; this.roll = roll;
	}
}
