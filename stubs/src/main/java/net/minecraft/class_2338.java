// Stand-in for the host's BlockPos (Minecraft 1.20.1; also carries its Vec3i members), for running this mod here.
package net.minecraft;

public class class_2338 {
	// Packing of asLong: x in the top 26 bits, z in the next 26, y in the low 12 (all two's complement).
	private static final int XZ_BITS = 26, Y_BITS = 12;

	protected int x, y, z;

	public class_2338(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

	public long method_10063() { // asLong
		long mxz = (1L << XZ_BITS) - 1, my = (1L << Y_BITS) - 1;
		return ((x & mxz) << (XZ_BITS + Y_BITS)) | ((z & mxz) << Y_BITS) | (y & my);
	}
	public static class_2338 method_10092(long packed) { // fromLong
		int x = (int) (packed >> (XZ_BITS + Y_BITS));
		int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
		int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
		return new class_2338(x, y, z);
	}
	/**
	 * Always builds a new position, even for a zero offset, where the host's add hands back the
	 * same instance; equality is by value, so only identity checks can tell.
	 */
	public class_2338 method_10069(int dx, int dy, int dz) { return new class_2338(x + dx, y + dy, z + dz); } // add
	public class_2338 method_10074() { return method_10087(1); } // down
	public class_2338 method_10087(int n) { return method_10069(0, -n, 0); } // down
	public class_2338 method_10093(class_2350 d) { return method_10069(d.offsetX(), d.offsetY(), d.offsetZ()); } // offset
	public int method_10260() { return z; } // getZ
	public double method_10262(class_2338 o) { // getSquaredDistance
		double dx = x - o.x, dy = y - o.y, dz = z - o.z;
		return dx * dx + dy * dy + dz * dz;
	}
	public int method_10263() { return x; } // getX
	public int method_10264() { return y; } // getY
	public class_243 method_46558() { return class_243.method_24953(this); } // toCenterPos
	public static class_2338 method_49638(class_243 p) { // ofFloored
		return new class_2338(class_3532.method_15357(p.field_1352), class_3532.method_15357(p.field_1351), class_3532.method_15357(p.field_1350));
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof class_2338 p)) return false;
		return p.x == x && p.y == y && p.z == z;
	}
	@Override public int hashCode() { return (y + z * 31) * 31 + x; }
	@Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

	public static class class_2339 extends class_2338 {
		public class_2339() { super(0, 0, 0); }

		public class_2338.class_2339 method_10103(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; } // set
	}
}
