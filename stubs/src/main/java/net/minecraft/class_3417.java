// Stand-in for the host's SoundEvents (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** The game's own sounds that the mod uses. */
public class class_3417 {
	public static final class_3414 field_21866 = class_3414.method_47908(new class_2960("minecraft", "item.armor.equip_netherite")); // ITEM_ARMOR_EQUIP_NETHERITE
}
