// Stand-in for the host's ArmorMaterial (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public interface class_1741 {
	String method_7694(); // getName
	class_1856 method_7695(); // getRepairIngredient
	class_3414 method_7698(); // getEquipSound
	int method_7699(); // getEnchantability
	float method_7700(); // getToughness
	float method_24355(); // getKnockbackResistance
	int method_48402(class_1738.class_8051 type); // getDurability
	int method_48403(class_1738.class_8051 type); // getProtection
}
