// Stand-in for the host's VertexBuffer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** A mesh kept for drawing again. The stand-in renderer uploads and draws nothing. */
public class class_291 implements AutoCloseable {
	private boolean closed;

	public class_291(class_8555 usage) {}

	public void method_1352(class_287.class_7433 buffer) { // upload
		if (closed) throw new IllegalStateException("VertexBuffer is closed");
	}
	public void method_1353() {} // bind
	public static void method_1354() {} // unbind
	public void method_34427(org.joml.Matrix4f viewMatrix, org.joml.Matrix4f projectionMatrix, class_5944 program) {} // draw
	@Override public void close() { closed = true; }

	/**
	 * Only STATIC here; Minecraft's Usage also has DYNAMIC.
	 */
	public enum class_8555 { // Usage
		field_44793; // STATIC
	}
}
