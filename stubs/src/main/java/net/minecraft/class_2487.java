// Stand-in for the host's NbtCompound (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements NbtElement {
	/**
	 * Keeps keys in insertion order, so written payloads and toString list entries as they were
	 * put; the host's compound holds them in a hash map with no set order.
	 */
	private final Map<String, NbtElement> entries = new LinkedHashMap<>();

	public class_2487() {}

	private Number number(String key) {
		return entries.get(key) instanceof NbtElement.Value v && v.value instanceof Number n ? n
				: entries.get(key) instanceof class_2489 d ? d.doubleValue() : null;
	}

	public Set<String> method_10541() { return entries.keySet(); } // getKeys
	public boolean method_10545(String key) { return entries.containsKey(key); } // contains
	public boolean method_10573(String key, int type) { // contains
		NbtElement e = entries.get(key);
		if (e == null) return false;
		return e.getType() == type || type == NUMBER && e.getType() >= BYTE && e.getType() <= DOUBLE;
	}
	public NbtElement method_10580(String key) { return entries.get(key); } // get
	public NbtElement method_10566(String key, NbtElement value) { // put
		if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
		return entries.put(key, value);
	}
	public void method_10551(String key) { entries.remove(key); } // remove
	public class_2487 method_10553() { // copy
		class_2487 copy = new class_2487();
		entries.forEach((k, v) -> copy.entries.put(k, v.copy()));
		return copy;
	}

	public void method_10569(String key, int value) { entries.put(key, new NbtElement.Value(INT, value)); } // putInt
	public int method_10550(String key) { Number n = number(key); return n == null ? 0 : n.intValue(); } // getInt
	public void method_10548(String key, float value) { entries.put(key, new NbtElement.Value(FLOAT, value)); } // putFloat
	public float method_10583(String key) { Number n = number(key); return n == null ? 0 : n.floatValue(); } // getFloat
	public void method_10556(String key, boolean value) { entries.put(key, new NbtElement.Value(BYTE, (byte) (value ? 1 : 0))); } // putBoolean
	public boolean method_10577(String key) { Number n = number(key); return n != null && n.byteValue() != 0; } // getBoolean
	public void method_10582(String key, String value) { entries.put(key, new NbtElement.Value(STRING, value)); } // putString
	public String method_10558(String key) { // getString
		return entries.get(key) instanceof NbtElement.Value v && v.type == STRING ? (String) v.value : "";
	}
	public class_2487 method_10562(String key) { // getCompound
		return entries.get(key) instanceof class_2487 c ? c : new class_2487();
	}
	public class_2499 method_10554(String key, int type) { // getList
		if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.getHeldType() == type)) return list;
		return new class_2499();
	}
	public void method_25927(String key, UUID id) { // putUuid
		long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
		entries.put(key, new NbtElement.Value(INT_ARRAY, new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
	}
	public boolean method_25928(String key) { // containsUuid
		return entries.get(key) instanceof NbtElement.Value v && v.value instanceof int[] a && a.length == 4;
	}
	public UUID method_25926(String key) { // getUuid
		if (!method_25928(key)) throw new IllegalArgumentException("Not a UUID: " + entries.get(key));
		int[] a = (int[]) ((NbtElement.Value) entries.get(key)).value;
		return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
	}

	@Override public byte getType() { return COMPOUND; }
	@Override public NbtElement copy() { return method_10553(); }
	@Override public void write(DataOutput out) throws IOException {
		for (Map.Entry<String, NbtElement> e : entries.entrySet()) {
			out.writeByte(e.getValue().getType());
			out.writeUTF(e.getKey());
			e.getValue().write(out);
		}
		out.writeByte(0);
	}
	/**
	 * Reads to any depth, without the host's limit of 512 nested levels or its byte-count
	 * tracking.
	 */
	static class_2487 readPayload(DataInput in) throws IOException {
		class_2487 c = new class_2487();
		for (byte type; (type = in.readByte()) != 0; ) {
			String key = in.readUTF();
			c.entries.put(key, NbtElement.read(type, in));
		}
		return c;
	}
	@Override public boolean equals(Object o) { return o instanceof class_2487 c && c.entries.equals(entries); }
	@Override public int hashCode() { return entries.hashCode(); }
	@Override public String toString() {
		StringBuilder b = new StringBuilder("{");
		entries.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(v));
		return b.append('}').toString();
	}
}
