// Stand-in for the host's RegistryKeys (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public final class class_7924 {
	public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.ofRegistry(new class_2960("minecraft", "dimension")); // WORLD
	public static final class_5321<class_2378<class_2248>> field_41254 = class_5321.ofRegistry(new class_2960("minecraft", "block")); // BLOCK
	public static final class_5321<class_2378<class_8110>> field_42534 = class_5321.ofRegistry(new class_2960("minecraft", "damage_type")); // DAMAGE_TYPE
	public static final class_5321<class_2378<class_1792>> ITEM = class_5321.ofRegistry(new class_2960("minecraft", "item"));
	public static final class_5321<class_2378<class_3414>> SOUND_EVENT = class_5321.ofRegistry(new class_2960("minecraft", "sound_event"));
	public static final class_5321<class_2378<class_1299<?>>> ENTITY_TYPE = class_5321.ofRegistry(new class_2960("minecraft", "entity_type"));
	public static final class_5321<class_2378<class_1320>> ATTRIBUTE = class_5321.ofRegistry(new class_2960("minecraft", "attribute"));
	public static final class_5321<class_2378<class_1761>> ITEM_GROUP = class_5321.ofRegistry(new class_2960("minecraft", "item_group"));
}
