// Stand-in for the host's OverlayTexture (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class class_4608 {
	/** The overlay coordinates (u 0, v 10) meaning "no hurt or flash tint", packed u | v << 16. */
	public static final int field_21444 = 0 | 10 << 16; // DEFAULT_UV
}
