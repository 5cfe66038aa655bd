// Stand-in for the host's ResourceType (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/**
 * Lacks Minecraft's SERVER_DATA value.
 */
public enum class_3264 {
	field_14188; // CLIENT_RESOURCES
}
