// Stand-in for the host's ChunkHolder (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/**
 * None of Minecraft's chunk state is kept here, only the nested Unloaded type.
 */
public class class_3193 {
	/** Why a chunk could not be had. */
	public interface class_3724 {} // Unloaded
}
