// Stand-in for the host's Formatting (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public enum class_124 {
	field_1054, // YELLOW
	field_1060, // GREEN
	field_1061, // RED
	field_1065, // GOLD
	field_1075, // AQUA
	field_1076, // LIGHT_PURPLE
	field_1079, // DARK_RED
	field_1080; // GRAY
}
