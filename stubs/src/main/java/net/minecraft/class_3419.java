// Stand-in for the host's SoundCategory (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/**
 * Only two of Minecraft's sound categories.
 */
public enum class_3419 {
	field_15248, // PLAYERS
	field_15256; // AMBIENT
}
