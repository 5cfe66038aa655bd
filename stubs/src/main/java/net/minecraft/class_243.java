// Stand-in for the host's Vec3d (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class class_243 {
	public final double field_1350; // z
	public final double field_1351; // y
	public final double field_1352; // x
	public static final class_243 field_1353 = new class_243(0, 0, 0); // ZERO

	public class_243(double x, double y, double z) { this.field_1352 = x; this.field_1351 = y; this.field_1350 = z; }

	public class_243 method_1019(class_243 o) { return method_1031(o.field_1352, o.field_1351, o.field_1350); } // add
	public class_243 method_1020(class_243 o) { return method_1031(-o.field_1352, -o.field_1351, -o.field_1350); } // subtract
	public class_243 method_1021(double f) { return method_18805(f, f, f); } // multiply
	public double method_1022(class_243 o) { return Math.sqrt(method_1025(o)); } // distanceTo
	public class_243 method_1024(float angle) { // rotateY
		// Uses exact double Math.cos and Math.sin, where the host reads its float sine table, so
		// rotated vectors can differ slightly from the host's.
		double c = Math.cos(angle), s = Math.sin(angle);
		return new class_243(field_1352 * c + field_1350 * s, field_1351, field_1350 * c - field_1352 * s);
	}
	public double method_1025(class_243 o) { // squaredDistanceTo
		double dx = o.field_1352 - field_1352, dy = o.field_1351 - field_1351, dz = o.field_1350 - field_1350;
		return dx * dx + dy * dy + dz * dz;
	}
	public double method_1026(class_243 o) { return field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350; } // dotProduct
	public double method_1027() { return method_1026(this); } // lengthSquared
	public class_243 method_1029() { // normalize
		double len = method_1033();
		return len < 1.0E-4 ? field_1353 : new class_243(field_1352 / len, field_1351 / len, field_1350 / len);
	}
	/** The look direction for a pitch and yaw in degrees: yaw 0 faces +z, pitch 90 faces down. */
	public static class_243 method_1030(float pitch, float yaw) { // fromPolar
		// Computes in double precision with Math.sin and Math.cos; the host uses its float sine
		// table, so results differ slightly, though axes and signs agree.
		double p = Math.toRadians(pitch), w = Math.toRadians(yaw);
		double flat = Math.cos(p);
		return new class_243(-Math.sin(w) * flat, -Math.sin(p), Math.cos(w) * flat);
	}
	public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); } // add
	public double method_1033() { return Math.sqrt(method_1027()); } // length
	public class_243 method_1036(class_243 o) { // crossProduct
		return new class_243(field_1351 * o.field_1350 - field_1350 * o.field_1351,
				field_1350 * o.field_1352 - field_1352 * o.field_1350,
				field_1352 * o.field_1351 - field_1351 * o.field_1352);
	}
	public double method_10214() { return field_1351; } // getY
	public double method_10216() { return field_1352; } // getX
	public double method_10220() { return field_1350; } // getZ
	public class_243 method_18805(double x, double y, double z) { return new class_243(field_1352 * x, field_1351 * y, field_1350 * z); } // multiply
	public class_243 method_22882() { return method_1021(-1); } // negate
	public static class_243 method_24953(class_2338 p) { return new class_243(p.method_10263() + 0.5, p.method_10264() + 0.5, p.method_10260() + 0.5); } // ofCenter
	public static class_243 method_24954(class_2338 p) { return new class_243(p.method_10263(), p.method_10264(), p.method_10260()); } // of
	public static class_243 method_24955(class_2338 p) { return new class_243(p.method_10263() + 0.5, p.method_10264(), p.method_10260() + 0.5); } // ofBottomCenter
	public class_243 method_35590(class_243 to, double delta) { // lerp
		return new class_243(field_1352 + (to.field_1352 - field_1352) * delta, field_1351 + (to.field_1351 - field_1351) * delta,
				field_1350 + (to.field_1350 - field_1350) * delta);
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof class_243 v)) return false;
		return Double.compare(v.field_1352, field_1352) == 0 && Double.compare(v.field_1351, field_1351) == 0 && Double.compare(v.field_1350, field_1350) == 0;
	}
	@Override public int hashCode() { return java.util.Objects.hash(field_1352, field_1351, field_1350); }
	@Override public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
}
