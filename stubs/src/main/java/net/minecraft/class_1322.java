// Stand-in for the host's EntityAttributeModifier (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.UUID;

public record class_1322(UUID id, String name, double value, class_1323 operation) {
	/**
	 * The game also has ADDITION and MULTIPLY_BASE.
	 */
	public enum class_1323 { field_6331 } // MULTIPLY_TOTAL
}
