// Stand-in for the host's Box (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.Optional;

public class class_238 {
	public final double field_1320; // maxX
	public final double field_1321; // minZ
	public final double field_1322; // minY
	public final double field_1323; // minX
	public final double field_1324; // maxZ
	public final double field_1325; // maxY

	public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
		field_1323 = Math.min(x1, x2); field_1322 = Math.min(y1, y2); field_1321 = Math.min(z1, z2);
		field_1320 = Math.max(x1, x2); field_1325 = Math.max(y1, y2); field_1324 = Math.max(z1, z2);
	}
	public class_238(class_243 a, class_243 b) { this(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350); }
	/** The unit box of a block. */
	public class_238(class_2338 p) { this(p.method_10263(), p.method_10264(), p.method_10260(), p.method_10263() + 1, p.method_10264() + 1, p.method_10260() + 1); }

	public class_238 method_989(double x, double y, double z) { // offset
		return new class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z);
	}
	public class_238 method_991(class_238 o) { // union
		return new class_238(Math.min(field_1323, o.field_1323), Math.min(field_1322, o.field_1322), Math.min(field_1321, o.field_1321),
				Math.max(field_1320, o.field_1320), Math.max(field_1325, o.field_1325), Math.max(field_1324, o.field_1324));
	}
	/** Where the segment from start to end first enters this box, or empty if it does not (or starts inside). */
	public Optional<class_243> method_992(class_243 start, class_243 end) { // raycast
		double[] from = {start.field_1352, start.field_1351, start.field_1350};
		double[] d = {end.field_1352 - start.field_1352, end.field_1351 - start.field_1351, end.field_1350 - start.field_1350};
		double[] min = {field_1323, field_1322, field_1321}, max = {field_1320, field_1325, field_1324};
		double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
		for (int i = 0; i < 3; i++) {
			if (Math.abs(d[i]) < 1.0E-7) {
				if (from[i] < min[i] || from[i] > max[i]) return Optional.empty();
				continue;
			}
			double t1 = (min[i] - from[i]) / d[i], t2 = (max[i] - from[i]) / d[i];
			enter = Math.max(enter, Math.min(t1, t2));
			exit = Math.min(exit, Math.max(t1, t2));
		}
		if (enter < 0 || enter > 1 || enter > exit) return Optional.empty();
		return Optional.of(new class_243(from[0] + d[0] * enter, from[1] + d[1] * enter, from[2] + d[2] * enter));
	}
	public class_238 method_996(class_2338 p) { return method_989(p.method_10263(), p.method_10264(), p.method_10260()); } // offset
	public class_238 method_997(class_243 v) { return method_989(v.field_1352, v.field_1351, v.field_1350); } // offset
	public class_243 method_1005() { return new class_243((field_1323 + field_1320) / 2, (field_1322 + field_1325) / 2, (field_1321 + field_1324) / 2); } // getCenter
	public boolean method_1006(class_243 v) { // contains
		return v.field_1352 >= field_1323 && v.field_1352 < field_1320 && v.field_1351 >= field_1322 && v.field_1351 < field_1325
				&& v.field_1350 >= field_1321 && v.field_1350 < field_1324;
	}
	public class_238 method_1014(double v) { // expand
		return new class_238(field_1323 - v, field_1322 - v, field_1321 - v, field_1320 + v, field_1325 + v, field_1324 + v);
	}

	/**
	 * Compares corners with ==, so 0.0 and -0.0 count as equal and a NaN corner never matches,
	 * unlike the host's Box, which compares each pair with Double.compare.
	 */
	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof class_238 b)) return false;
		return b.field_1323 == field_1323 && b.field_1322 == field_1322 && b.field_1321 == field_1321
				&& b.field_1320 == field_1320 && b.field_1325 == field_1325 && b.field_1324 == field_1324;
	}
	@Override public int hashCode() { return java.util.Objects.hash(field_1323, field_1322, field_1321, field_1320, field_1325, field_1324); }
	@Override public String toString() {
		return "Box[" + field_1323 + ", " + field_1322 + ", " + field_1321 + " -> " + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
	}
}
