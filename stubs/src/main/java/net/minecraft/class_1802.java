// Stand-in for the host's Items (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public final class class_1802 {
	public static final class_1792 field_8162 = class_7923.field_41178.add(new class_2960("minecraft", "air"), new class_1792(new class_1792.class_1793())); // AIR
	public static final class_1792 field_27063 = class_7923.field_41178.add(new class_2960("minecraft", "amethyst_shard"), new class_1792(new class_1792.class_1793())); // AMETHYST_SHARD
}
