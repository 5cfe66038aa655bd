// Stand-in for the host's Hand (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public enum class_1268 {
	/**
	 * The game also has OFF_HAND.
	 */
	field_5808; // MAIN_HAND
}
