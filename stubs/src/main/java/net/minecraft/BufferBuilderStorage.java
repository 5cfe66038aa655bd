// Stand-in for the host's BufferBuilderStorage (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** The client's shared vertex buffers. */
public class BufferBuilderStorage {
	private final class_4597.class_4598 entityVertexConsumers = class_4597.method_22991(new class_287(256));

	public class_4597.class_4598 method_23000() { return entityVertexConsumers; } // getEntityVertexConsumers
}
