// Stand-in for the host's StatusEffects (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public final class class_1294 {
	public static final class_1291 field_5906 = new class_1291(); // SLOW_FALLING
	public static final class_1291 field_5911 = new class_1291(); // WEAKNESS
	public static final class_1291 field_5913 = new class_1291(); // JUMP_BOOST
}
