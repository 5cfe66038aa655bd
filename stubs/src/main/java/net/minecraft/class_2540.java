// Stand-in for the host's PacketByteBuf (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_2540 extends UnpooledHeapByteBuf {
	private static final int MAX_STRING = 32767;

	public class_2540() { super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE); }

	/** Seven bits a byte, low bits first; the top bit of a byte says another follows. */
	public class_2540 method_10804(int value) { // writeVarInt
		while ((value & ~0x7F) != 0) {
			writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		writeByte(value);
		return this;
	}
	public int method_10816() { // readVarInt
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			if (shift >= 35) throw new RuntimeException("VarInt too big");
			byte b = readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return value;
		}
	}
	public class_2540 method_10797(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; } // writeUuid
	public UUID method_10790() { return new UUID(readLong(), readLong()); } // readUuid
	public class_2540 method_10807(class_2338 pos) { writeLong(pos.method_10063()); return this; } // writeBlockPos
	public class_2338 method_10811() { return class_2338.method_10092(readLong()); } // readBlockPos
	public class_2540 method_10812(class_2960 id) { return writeText(id.toString()); } // writeIdentifier
	public class_2960 method_10810() { return new class_2960(readText()); } // readIdentifier

	// Strings go as a var int byte count and then UTF-8 bytes.
	private class_2540 writeText(String s) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		method_10804(bytes.length);
		writeBytes(bytes);
		return this;
	}
	/**
	 * Checks only the byte count, while the host also rejects a decoded string longer than 32767
	 * characters.
	 */
	private String readText() {
		int n = method_10816();
		if (n < 0 || n > MAX_STRING * 3 || n > readableBytes()) throw new IllegalStateException("Bad string length " + n);
		String s = toString(readerIndex(), n, StandardCharsets.UTF_8);
		skipBytes(n);
		return s;
	}
}
