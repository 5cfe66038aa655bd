// Stand-in for the host's SimpleFramebuffer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** A framebuffer created at a given size. */
public class class_6367 extends class_276 {
	public class_6367(int width, int height, boolean useDepth, boolean getError) {
		super(useDepth);
		resize(width, height, getError);
	}
}
