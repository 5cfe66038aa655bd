/*
 * Point tests against a beam that runs along direction d from the origin, with points given
 * relative to that origin. axial gives the distance along the beam. Both contains tests reject
 * points outside the half-open span from start to end before they measure the sideways distance.
 */
package dev.bigbang;

public final class BeamGeometry {
	private BeamGeometry() {
	}

	public static double axial(double px, double py, double pz, double dx, double dy, double dz) {
		return px * dx + py * dy + pz * dz;
	}

	public static boolean contains(double px, double py, double pz, double dx, double dy, double dz, double start, double end, double radius) {
		double t = axial(px, py, pz, dx, dy, dz);
		if (t < start || t >= end) return false;
		// p minus d times t is the sideways offset only when d has length 1.
		double rx = px - dx * t;
		double ry = py - dy * t;
		double rz = pz - dz * t;
		return rx * rx + ry * ry + rz * rz <= radius * radius + 1.0E-9;
	}

		public static double perpendicularSquared(double px, double py, double pz, double dx, double dy, double dz) {
			double t = axial(px, py, pz, dx, dy, dz);
			double rx = px - t * dx;
			double ry = py - t * dy;
			double rz = pz - t * dz;
			return rx * rx + ry * ry + rz * rz;
		}

		public static boolean destructiveContains(double px, double py, double pz, double dx, double dy, double dz, double start, double end, double coreRadius, double outerRadius) {
			double t = axial(px, py, pz, dx, dy, dz);
			if (t < start || t >= end) return false;
		double radiusSquared = perpendicularSquared(px, py, pz, dx, dy, dz);
			if (radiusSquared <= coreRadius * coreRadius) return true;
			if (radiusSquared > outerRadius * outerRadius) return false;
			// Trilinear value noise roughens the edge between the core and outer radius.
			double sampleX = px / 5.0, sampleY = py / 5.0, sampleZ = pz / 5.0;
			int baseX = (int)Math.floor(sampleX), baseY = (int)Math.floor(sampleY), baseZ = (int)Math.floor(sampleZ);
			double wx = smooth(sampleX - baseX), wy = smooth(sampleY - baseY), wz = smooth(sampleZ - baseZ);
			double noise = 0;
			for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < 2; z++) {
				noise += hash(baseX + x, baseY + y, baseZ + z)
					* (x == 0 ? 1 - wx : wx) * (y == 0 ? 1 - wy : wy) * (z == 0 ? 1 - wz : wz);
			}
			// The noise lies between 0 and 1, so the edge falls 20% to 100% of the way from core
			// to outer; core 4 and outer 8 with noise 0.5 give 6.4.
			double effectiveRadius = coreRadius + (outerRadius - coreRadius) * (0.2 + noise * 0.8);
		return radiusSquared <= effectiveRadius * effectiveRadius;
	}

	/**
	 * Smoothstep curve: 0 maps to 0, 1 maps to 1, and the slope is flat at both ends, so cell
	 * borders blend without creases.
	 */
	private static double smooth(double value) {
		return value * value * (3 - 2 * value);
	}

	/**
	 * Keeps the low 24 bits of the mixed value and scales them into the range 0 to 1.
	 */
	private static double hash(int x, int y, int z) {
		long h = x * 374761393L + y * 668265263L + z * 2147483647L;
		h = (h ^ (h >>> 13)) * 1274126177L;
		return (h & 0xffffffL) / 16777215.0;
	}
}
