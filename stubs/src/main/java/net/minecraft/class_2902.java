// Stand-in for the host's Heightmap (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class class_2902 {
	/**
	 * Only three of Minecraft's heightmap types; OCEAN_FLOOR and the world generation types are
	 * absent.
	 */
	public enum class_2903 {
		field_13197, // MOTION_BLOCKING
		field_13202, // WORLD_SURFACE
		field_13203; // MOTION_BLOCKING_NO_LEAVES
	}
}
