// Stand-in for the host's Rarity (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public enum class_1814 {
	field_8904; // EPIC
}
