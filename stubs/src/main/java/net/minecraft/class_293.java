// Stand-in for the host's VertexFormat (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import com.google.common.collect.ImmutableMap;

public class class_293 {
	private final ImmutableMap<String, VertexFormatElement> elements;
	private final int vertexSize;

	public class_293(ImmutableMap<String, VertexFormatElement> elements) {
		this.elements = elements;
		int size = 0;
		for (VertexFormatElement element : elements.values()) size += element.getByteLength();
		this.vertexSize = size;
	}

	public int method_1362() { return vertexSize; } // getVertexSizeByte
	@Override public String toString() { return "VertexFormat" + elements.keySet(); }

	/**
	 * Only two of Minecraft's draw modes; LINES and TRIANGLE_STRIP, among others, are absent.
	 */
	public enum class_5596 { // DrawMode
		field_27379, // TRIANGLES
		field_27382; // QUADS
	}
}
