// Stand-in for the host's MapColor (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class MapColor {
	public final int field_16011; // color

	public MapColor(int color) { field_16011 = color; }
}
