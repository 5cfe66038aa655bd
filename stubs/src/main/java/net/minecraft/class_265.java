// Stand-in for the host's VoxelShape (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.List;

/** A block's shape as a list of boxes in block-local coordinates (no boxes: empty). */
public class class_265 {
	public static final class_265 EMPTY = new class_265();
	public static final class_265 FULL_CUBE = new class_265(new class_238(0, 0, 0, 1, 1, 1));

	private final List<class_238> boxes;

	public class_265(class_238... boxes) { this.boxes = List.of(boxes); }

	public class_238 method_1107() { // getBoundingBox
		if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape");
		class_238 bounds = boxes.get(0);
		for (class_238 b : boxes) bounds = bounds.method_991(b);
		return bounds;
	}
	public boolean method_1110() { return boxes.isEmpty(); } // isEmpty
}
