// Stand-in for the host's Arm (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public enum class_1306 {
	field_6182, // LEFT
	field_6183; // RIGHT
}
