// Stand-in for the host's ModelPart (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import org.joml.Quaternionf;

/** One movable piece of a model: a pivot point (model pixels, 16 to a block) and a rotation in radians. */
public class class_630 {
	public float pivotX, pivotY, pivotZ;
	public float field_3654; // pitch
	public float field_3675; // yaw
	public float field_3674; // roll
	public boolean field_3665 = true; // visible

	public class_630() {}
	public class_630(float pivotX, float pivotY, float pivotZ) { method_32085(new class_5603(pivotX, pivotY, pivotZ, 0, 0, 0)); }

	public class_5603 method_32084() { return new class_5603(pivotX, pivotY, pivotZ, field_3654, field_3675, field_3674); } // getTransform
	public void method_32085(class_5603 transform) { // setTransform
		pivotX = transform.pivotX; pivotY = transform.pivotY; pivotZ = transform.pivotZ;
		field_3654 = transform.pitch; field_3675 = transform.yaw; field_3674 = transform.roll;
	}
	public void method_17138(class_630 other) { method_32085(other.method_32084()); } // copyTransform
	/** Moves the matrices to the pivot and turns them by roll, then yaw, then pitch. */
	public void method_22703(class_4587 matrices) { // rotate
		matrices.method_46416(pivotX / 16.0F, pivotY / 16.0F, pivotZ / 16.0F);
		if (field_3654 != 0 || field_3675 != 0 || field_3674 != 0)
			matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
	}
}
