// Stand-in for the host's EntityAttributes (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public final class class_5134 {
	public static final class_1320 field_23719 = class_7923.field_41190.add(new class_2960("minecraft", "generic.movement_speed"), new class_1320(0.7)); // GENERIC_MOVEMENT_SPEED
}
