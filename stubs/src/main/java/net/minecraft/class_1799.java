// Stand-in for the host's ItemStack (Minecraft 1.20.1): an item, a count and its NBT.
package net.minecraft;

public final class class_1799 {
	public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0); // EMPTY
	private final class_1792 item;
	private int count;
	private class_2487 nbt;

	public class_1799(class_1792 item) { this(item, 1); }
	public class_1799(class_1792 item, int count) { this.item = item; this.count = count; }

	public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; } // getItem
	public int getCount() { return count; }
	public void method_7934(int amount) { if (this != field_8037) count -= amount; } // decrement
	public class_2487 method_7941(String key) { return nbt != null && nbt.method_10573(key, 10) ? nbt.method_10562(key) : null; } // getSubNbt
	public void method_7959(String key, NbtElement value) { if (nbt == null) nbt = new class_2487(); nbt.method_10566(key, value); } // setSubNbt
	public boolean method_7960() { return this == field_8037 || item == class_1802.field_8162 || count <= 0; } // isEmpty
	public boolean method_31574(class_1792 other) { return method_7909() == other; } // isOf
	/**
	 * A custom name stored in the NBT is ignored, though Minecraft's name would show it.
	 */
	public class_2561 getName() { return item.method_7864(this); }

	@Override public String toString() { return count + " " + item; }
}
