// Stand-in for the host's RotationAxis (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import org.joml.Quaternionf;

@FunctionalInterface
public interface class_7833 {
	class_7833 field_40714 = rad -> new Quaternionf().rotationX(rad); // POSITIVE_X
	class_7833 field_40716 = rad -> new Quaternionf().rotationY(rad); // POSITIVE_Y
	class_7833 field_40718 = rad -> new Quaternionf().rotationZ(rad); // POSITIVE_Z

	/** The rotation by an angle in radians about this axis. */
	Quaternionf rotation(float radians);

	default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
