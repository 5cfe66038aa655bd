// Stand-in for the host's NbtDouble (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2489 implements NbtElement {
	private final double value;

	private class_2489(double value) { this.value = value; }

	public static class_2489 method_23241(double value) { return new class_2489(value); } // of

	public double doubleValue() { return value; }

	@Override public byte getType() { return DOUBLE; }
	@Override public NbtElement copy() { return this; }
	@Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
	/**
	 * Double.compare equates NaN and splits 0.0 from -0.0, unlike the game's ==.
	 */
	@Override public boolean equals(Object o) { return o instanceof class_2489 d && Double.compare(d.value, value) == 0; }
	@Override public int hashCode() { return Double.hashCode(value); }
	@Override public String toString() { return value + "d"; }
}
