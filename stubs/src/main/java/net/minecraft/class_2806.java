// Stand-in for the host's ChunkStatus (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public final class class_2806 {
	public static final class_2806 field_12803 = new class_2806(); // FULL
}
