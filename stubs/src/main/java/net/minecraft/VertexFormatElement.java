// Stand-in for the host's VertexFormatElement (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** One attribute of a vertex (position, colour, ...), known here only by the bytes it takes. */
public class VertexFormatElement {
	private final String name;
	private final int byteLength;

	public VertexFormatElement(String name, int byteLength) { this.name = name; this.byteLength = byteLength; }

	public int getByteLength() { return byteLength; }
	@Override public String toString() { return name + "(" + byteLength + " bytes)"; }
}
