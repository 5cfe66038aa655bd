// Stand-in for the host's ClientChunkManager (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class ClientChunkManager {
	private final LightingProvider lighting = new LightingProvider();

	public LightingProvider method_12130() { return lighting; } // getLightingProvider
}
