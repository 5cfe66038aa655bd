// Stand-in for the host's NbtList (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<NbtElement> implements NbtElement {
	private final List<NbtElement> items = new ArrayList<>();
	private byte heldType;

	public class_2499() {}

	/** The type of the elements held (0 while empty). */
	public byte getHeldType() { return items.isEmpty() ? 0 : heldType; }

	public double method_10611(int i) { // getDouble
		return i >= 0 && i < items.size() && items.get(i) instanceof class_2489 d ? d.doubleValue() : 0;
	}
	public class_2499 method_10612() { // copy
		class_2499 copy = new class_2499();
		for (NbtElement e : items) copy.add(e.copy());
		return copy;
	}

	private void accept(NbtElement e) {
		if (e == null) throw new NullPointerException("null NBT element");
		if (!items.isEmpty() && e.getType() != heldType)
			throw new UnsupportedOperationException("Trying to add tag of type " + e.getType() + " to list of " + heldType);
		heldType = e.getType();
	}

	@Override public NbtElement get(int i) { return items.get(i); }
	@Override public int size() { return items.size(); }
	@Override public NbtElement set(int i, NbtElement e) {
		if (items.size() == 1 && i == 0) heldType = e.getType(); else accept(e);
		return items.set(i, e);
	}
	@Override public void add(int i, NbtElement e) { accept(e); items.add(i, e); }
	@Override public NbtElement remove(int i) { return items.remove(i); }

	@Override public byte getType() { return LIST; }
	@Override public NbtElement copy() { return method_10612(); }
	@Override public void write(DataOutput out) throws IOException {
		out.writeByte(getHeldType());
		out.writeInt(items.size());
		for (NbtElement e : items) e.write(out);
	}
	/**
	 * Has no nesting-depth limit and no check for a non-zero count with element type 0, both of
	 * which the host enforces.
	 */
	static class_2499 readPayload(DataInput in) throws IOException {
		byte type = in.readByte();
		int n = in.readInt();
		class_2499 list = new class_2499();
		for (int i = 0; i < n; i++) list.add(NbtElement.read(type, in));
		return list;
	}
	@Override public String toString() { return items.toString(); }
}
