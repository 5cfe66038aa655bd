// Stand-in for the host's ModelTransformationMode (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Where an item is being shown. */
public enum class_811 {
	/**
	 * Only three of the host's modes exist here; ground, head, fixed and others are absent.
	 */
	field_4321, // FIRST_PERSON_LEFT_HAND
	field_4322, // FIRST_PERSON_RIGHT_HAND
	field_4317; // GUI
}
