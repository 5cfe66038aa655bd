// Stand-in for the host's AttributeContainer (Minecraft 1.20.1): an entity's attribute instances.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class AttributeContainer {
	private final Map<class_1320, class_1324> instances = new HashMap<>();

	public class_1324 get(class_1320 attribute) { return instances.computeIfAbsent(attribute, class_1324::new); }

	public void method_26850(class_2499 list) { // readNbt
		for (NbtElement element : list) {
			if (!(element instanceof class_2487 nbt)) continue;
			class_1320 attribute = class_7923.field_41190.method_10223(class_2960.method_12829(nbt.method_10558("Name")));
			// Makes an instance for any registered attribute; Minecraft skips those the entity
			// lacks.
			if (attribute != null) get(attribute).readNbt(nbt);
		}
	}
}
