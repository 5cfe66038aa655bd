// Stand-in for the host's BufferRenderer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Draws built buffers; the stand-in renderer draws nothing. */
public class class_286 {
	public static void method_43433(class_287.class_7433 buffer) {} // drawWithGlobalProgram
	/**
	 * Does nothing here, while Minecraft's resetCurrentVertexBuffer forgets the vertex buffer it
	 * has bound.
	 */
	public static void method_43436() {} // resetCurrentVertexBuffer
}
