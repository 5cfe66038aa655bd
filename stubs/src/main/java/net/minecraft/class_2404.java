// Stand-in for the host's FluidBlock (Minecraft 1.20.1): the block of a fluid, with no collision.
package net.minecraft;

public class class_2404 extends class_2248 {
	public class_2404(class_3609 fluid) { super(100, false, false, true, false, 0xFF0000, fluid); }
}
