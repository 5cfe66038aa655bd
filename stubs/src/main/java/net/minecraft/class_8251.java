// Stand-in for the host's VertexSorter (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import org.joml.Vector3f;

/** Orders primitives for drawing, given their centres: returns the indices in drawing order. */
@FunctionalInterface
public interface class_8251 {
	/** Farthest along -Z (deepest into the screen) first. */
	class_8251 field_43361 = centers -> { // BY_Z
		Integer[] order = new Integer[centers.length];
		for (int i = 0; i < order.length; i++) order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> Float.compare(centers[a].z(), centers[b].z()));
		int[] result = new int[order.length];
		for (int i = 0; i < order.length; i++) result[i] = order[i];
		return result;
	};

	int[] sort(Vector3f[] centers);
}
