// Stand-in for the host's EntityType (Minecraft 1.20.1): an id, a size and a way to create one.
package net.minecraft;

import java.util.Optional;
import java.util.function.BiFunction;

public final class class_1299<T extends class_1297> {
	public static final class_1299<class_1657> PLAYER = register("player", 0.6F, 1.8F, null);
	public static final class_1299<class_1542> ITEM = register("item", 0.25F, 0.25F, (type, world) -> new class_1542(world, 0, 0, 0, class_1799.field_8037));
	public static final class_1299<class_1308> ZOMBIE = register("zombie", 0.6F, 1.95F, class_1308::new);
	public static final class_1299<class_1510> ENDER_DRAGON = register("ender_dragon", 16.0F, 8.0F, class_1510::new);
	private final String name;
	private final float width, height;
	private final BiFunction<class_1299<T>, class_1937, T> factory;

	private class_1299(String name, float width, float height, BiFunction<class_1299<T>, class_1937, T> factory) {
		this.name = name; this.width = width; this.height = height; this.factory = factory;
	}

	private static <T extends class_1297> class_1299<T> register(String name, float width, float height, BiFunction<class_1299<T>, class_1937, T> factory) {
		return class_7923.field_41177.add(new class_2960("minecraft", name), new class_1299<>(name, width, height, factory));
	}

	/**
	 * Minecraft returns null when the type's feature flags are disabled in the world; this stub
	 * skips that check and only yields null for a missing factory.
	 */
	public T method_5883(class_1937 world) { return factory == null ? null : factory.apply(this, world); } // create
	public class_2561 method_5897() { return class_2561.method_43471("entity.minecraft." + name); } // getName
	public static Optional<class_1299<?>> method_5898(String id) { // get
		class_2960 key = class_2960.method_12829(id);
		return key == null ? Optional.empty() : Optional.ofNullable(class_7923.field_41177.method_10223(key));
	}
	public float width() { return width; }
	public float height() { return height; }

	@Override public String toString() { return "minecraft:" + name; }
}
