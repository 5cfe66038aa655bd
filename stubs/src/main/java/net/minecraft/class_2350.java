// Stand-in for the host's Direction (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public enum class_2350 {
	field_11033(0, -1, 0), // DOWN
	field_11036(0, 1, 0), // UP
	field_11043(0, 0, -1), // NORTH
	field_11035(0, 0, 1), // SOUTH
	field_11039(-1, 0, 0), // WEST
	field_11034(1, 0, 0); // EAST

	private final int dx, dy, dz;

	class_2350(int dx, int dy, int dz) { this.dx = dx; this.dy = dy; this.dz = dz; }

	public int offsetX() { return dx; }
	public int offsetY() { return dy; }
	public int offsetZ() { return dz; }
	public class_2338 method_10163() { return new class_2338(dx, dy, dz); } // getVector
	public class_2350.class_2351 method_10166() { return dx != 0 ? class_2351.field_11048 : dy != 0 ? class_2351.field_11052 : class_2351.Z; } // getAxis

	public enum class_2351 {
		field_11048, // X
		field_11052, // Y
		Z;
	}
}
