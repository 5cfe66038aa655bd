// Stand-in for the host's NbtElement (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public interface NbtElement {
	// The NBT type ids that the mod's contains/getList calls use.
	byte BYTE = 1, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11;
	/** Accepted by contains(key, type): any number. */
	int NUMBER = 99;

	byte getType();

	NbtElement copy();

	/** Writes the payload (not the type id) of this element. */
	void write(DataOutput out) throws IOException;

	/** Reads the payload of an element of the given type. */
	static NbtElement read(byte type, DataInput in) throws IOException {
		switch (type) {
			case DOUBLE: return class_2489.method_23241(in.readDouble());
			case LIST: return class_2499.readPayload(in);
			case COMPOUND: return class_2487.readPayload(in);
			case BYTE: return new Value(type, in.readByte());
			case INT: return new Value(type, in.readInt());
			case LONG: return new Value(type, in.readLong());
			case FLOAT: return new Value(type, in.readFloat());
			case STRING: return new Value(type, in.readUTF());
			case INT_ARRAY: {
				int[] a = new int[in.readInt()];
				for (int i = 0; i < a.length; i++) a[i] = in.readInt();
				return new Value(type, a);
			}
			// Shorts, byte arrays, long arrays and end tags land here, though Minecraft reads all
			// of them.
			default: throw new IOException("Unknown NBT type " + type);
		}
	}

	/** A byte, int, long, float, string or int array element. */
	final class Value implements NbtElement {
		final byte type;
		final Object value;

		Value(byte type, Object value) { this.type = type; this.value = value; }

		@Override public byte getType() { return type; }
		@Override public NbtElement copy() { return value instanceof int[] a ? new Value(type, a.clone()) : this; }
		@Override public void write(DataOutput out) throws IOException {
			switch (type) {
				case BYTE -> out.writeByte((Byte) value);
				case INT -> out.writeInt((Integer) value);
				case LONG -> out.writeLong((Long) value);
				case FLOAT -> out.writeFloat((Float) value);
				case STRING -> out.writeUTF((String) value);
				case INT_ARRAY -> {
					int[] a = (int[]) value;
					out.writeInt(a.length);
					for (int v : a) out.writeInt(v);
				}
				default -> throw new IOException("Unknown NBT type " + type);
			}
		}
		@Override public boolean equals(Object o) {
			return o instanceof Value v && v.type == type && (value instanceof int[] a ? v.value instanceof int[] b && Arrays.equals(a, b) : value.equals(v.value));
		}
		@Override public int hashCode() { return value instanceof int[] a ? Arrays.hashCode(a) : value.hashCode(); }
		@Override public String toString() {
			return switch (type) {
				case BYTE -> value + "b";
				case LONG -> value + "L";
				case FLOAT -> value + "f";
				// Always double quotes; Minecraft switches to single quotes when the first quote
				// in the text is a double one.
				case STRING -> '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
				case INT_ARRAY -> "[I;" + Arrays.toString((int[]) value).replaceAll("[\\[\\] ]", "") + "]";
				default -> String.valueOf(value);
			};
		}
	}
}
