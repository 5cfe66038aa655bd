// Stand-in for the host's ChunkPos (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class class_1923 {
	public final int field_9180; // z
	public final int field_9181; // x

	public class_1923(int x, int z) { this.field_9181 = x; this.field_9180 = z; }

	public int method_33940() { return field_9181 * 16 + 8; } // getCenterX
	public int method_33942() { return field_9180 * 16 + 8; } // getCenterZ

	@Override public boolean equals(Object o) { return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180; }
	@Override public int hashCode() { return 31 * field_9181 + field_9180; }
	@Override public String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
