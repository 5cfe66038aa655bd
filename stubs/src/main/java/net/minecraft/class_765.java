// Stand-in for the host's LightmapTextureManager (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class class_765 {
	/** Packs block and sky light (0..15) into one value: block light in bits 4..7, sky light in bits 20..23. */
	public static int method_23687(int block, int sky) { return block << 4 | sky << 20; } // pack
}
