// Stand-in for the host's Blocks (Minecraft 1.20.1): the blocks that the mod and the start use, with their hardness (negative: unbreakable).
package net.minecraft;

public final class class_2246 {
	public static final class_2248 field_10124 = class_2248.register("air", new class_2248(0, true, false, false, false, 0, null)); // AIR
	public static final class_2248 field_10340 = class_2248.register("stone", new class_2248(1.5F, false, true, false, false, 0x707070, null)); // STONE
	public static final class_2248 field_10219 = class_2248.register("grass_block", new class_2248(0.6F, false, true, true, false, 0x7FB238, null)); // GRASS_BLOCK
	public static final class_2248 field_10566 = class_2248.register("dirt", new class_2248(0.5F, false, true, false, false, 0x976D4D, null)); // DIRT
	public static final class_2248 field_9987 = class_2248.register("bedrock", new class_2248(-1, false, true, false, false, 0x707070, null)); // BEDROCK
	public static final class_2248 field_10027 = class_2248.register("end_portal", new class_2248(-1, false, false, false, true, 0, null)); // END_PORTAL
	public static final class_2248 field_10398 = class_2248.register("end_portal_frame", new class_2248(-1, false, true, false, false, 0x667F33, null)); // END_PORTAL_FRAME
	public static final class_2248 field_10092 = class_2248.register("magma_block", new class_2248(0.5F, false, true, true, false, 0x700200, null)); // MAGMA_BLOCK
	public static final class_2248 field_10164 = class_2248.register("lava", new class_2404(class_3612.field_15908)); // LAVA
	public static final class_2248 field_22091 = class_2248.register("basalt", new class_2248(1.25F, false, true, false, false, 0x191919, null)); // BASALT
	public static final class_2248 field_23869 = class_2248.register("blackstone", new class_2248(1.5F, false, true, false, false, 0x191919, null)); // BLACKSTONE
}
