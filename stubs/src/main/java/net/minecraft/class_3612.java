// Stand-in for the host's Fluids (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/**
 * Only LAVA; Minecraft's Fluids also has WATER and EMPTY.
 */
public final class class_3612 {
	public static final class_3609 field_15908 = new class_3616(); // LAVA
}
