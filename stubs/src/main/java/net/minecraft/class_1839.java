// Stand-in for the host's UseAction (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public enum class_1839 {
	field_8952, // NONE
	field_8950, // EAT
	field_8953; // BOW
}
