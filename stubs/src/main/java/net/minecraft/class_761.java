// Stand-in for the host's WorldRenderer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class class_761 {
	/** The stand-in world keeps no light levels, so every position is fully lit. */
	public static int method_23794(class_1937 world, class_2338 pos) { return class_765.method_23687(15, 15); } // getLightmapCoordinates
}
