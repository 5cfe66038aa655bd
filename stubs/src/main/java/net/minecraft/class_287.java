// Stand-in for the host's BufferBuilder (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/**
 * Collects vertices between begin and end. The stand-in renderer draws nothing, so a vertex's
 * attributes are accepted and dropped; only the count of finished vertices is kept.
 */
public class class_287 implements class_4588 {
	private boolean building;
	private int vertexCount;

	/**
	 * The capacity is ignored, while Minecraft's builder allocates its buffer from it.
	 */
	public class_287(int initialCapacity) {}

	public void method_1328(class_293.class_5596 drawMode, class_293 format) { // begin
		if (building) throw new IllegalStateException("Already building!");
		building = true;
		vertexCount = 0;
	}
	public class_287.class_7433 method_1326() { // end
		if (!building) throw new IllegalStateException("Not building!");
		building = false;
		return new class_7433(vertexCount);
	}

	@Override public class_4588 method_22912(double x, double y, double z) { return this; } // vertex
	@Override public class_4588 method_1336(int red, int green, int blue, int alpha) { return this; } // color
	@Override public class_4588 method_22913(float u, float v) { return this; } // texture
	@Override public class_4588 method_22917(int u, int v) { return this; } // overlay
	@Override public class_4588 method_22921(int u, int v) { return this; } // light
	@Override public class_4588 method_22914(float x, float y, float z) { return this; } // normal
	@Override public void method_1344() { // next
		if (!building) throw new IllegalStateException("Not building!");
		vertexCount++;
	}
	/**
	 * Ignored here, while Minecraft's builder gives the following vertices this color until
	 * unfixColor.
	 */
	@Override public void method_22901(int red, int green, int blue, int alpha) {} // fixedColor
	@Override public void method_35666() {} // unfixColor

	/** The vertices of one begin..end, ready to be drawn or uploaded. */
	public static class class_7433 { // BuiltBuffer
		public final int vertexCount;

		public class_7433(int vertexCount) { this.vertexCount = vertexCount; }
	}
}
