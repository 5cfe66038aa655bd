// Stand-in for the host's FluidTags (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/**
 * Only WATER; Minecraft's FluidTags also has LAVA.
 */
public final class class_3486 {
	public static final class_6862<Fluid> field_15517 = class_6862.method_40092(class_5321.ofRegistry(new class_2960("minecraft", "fluid")), new class_2960("minecraft", "water")); // WATER
}
