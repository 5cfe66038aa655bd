// Stand-in for the host's EntityAttributeInstance (Minecraft 1.20.1): a base value and its modifiers.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_1324 {
	private final class_1320 attribute;
	private double base;
	private final Map<UUID, class_1322> modifiers = new LinkedHashMap<>();

	public class_1324(class_1320 attribute) { this.attribute = attribute; this.base = attribute.getDefaultValue(); }

	public class_1322 method_6199(UUID id) { return modifiers.get(id); } // getModifier
	public void method_6200(UUID id) { modifiers.remove(id); } // removeModifier
	public void method_26835(class_1322 modifier) { // addTemporaryModifier
		if (modifiers.putIfAbsent(modifier.id(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
	}
	public class_2487 method_26839() { // toNbt
		class_2487 nbt = new class_2487();
		nbt.method_10582("Name", String.valueOf(class_7923.field_41190.method_10221(attribute)));
		// Only Name and Base are written here; the game also writes the persistent modifiers,
		// while temporary ones are never saved.
		nbt.method_10566("Base", class_2489.method_23241(base));
		return nbt;
	}
	void readNbt(class_2487 nbt) { if (nbt.method_10580("Base") instanceof class_2489 value) base = value.doubleValue(); }
}
