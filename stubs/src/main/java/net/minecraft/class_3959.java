// Stand-in for the host's RaycastContext (Minecraft 1.20.1): a segment to trace through blocks.
package net.minecraft;

public class class_3959 {
	final class_243 start, end;
	final class_3960 shapeType;
	final class_242 fluidHandling;

	/**
	 * The entity is dropped, while Minecraft builds a shape context from it for the traced shapes.
	 */
	public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
		this.start = start; this.end = end; this.shapeType = shapeType; this.fluidHandling = fluidHandling;
	}

	public enum class_242 { field_1348 } // NONE

	public enum class_3960 { field_17558, field_17559, field_23142 } // COLLIDER, OUTLINE, VISUAL
}
