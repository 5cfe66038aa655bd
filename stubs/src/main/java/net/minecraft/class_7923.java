// Stand-in for the host's Registries (Minecraft 1.20.1): the static registries that the mod uses.
package net.minecraft;

public final class class_7923 {
	public static final class_2378<class_3414> field_41172 = new SimpleRegistry<>(class_7924.SOUND_EVENT); // SOUND_EVENT
	public static final class_2378<class_1299<?>> field_41177 = new SimpleRegistry<>(class_7924.ENTITY_TYPE); // ENTITY_TYPE
	public static final class_2378<class_1792> field_41178 = new SimpleRegistry<>(class_7924.ITEM); // ITEM
	public static final class_2378<class_1320> field_41190 = new SimpleRegistry<>(class_7924.ATTRIBUTE); // ATTRIBUTE
	public static final class_2378<class_1761> field_44687 = new SimpleRegistry<>(class_7924.ITEM_GROUP); // ITEM_GROUP
	public static final class_2378<class_2248> BLOCK = new SimpleRegistry<>(class_7924.field_41254);
}
