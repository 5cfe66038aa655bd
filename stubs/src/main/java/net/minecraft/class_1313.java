// Stand-in for the host's MovementType (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public enum class_1313 {
	/**
	 * The game also has PLAYER, PISTON, SHULKER_BOX and SHULKER.
	 */
	field_6308 // SELF
}
