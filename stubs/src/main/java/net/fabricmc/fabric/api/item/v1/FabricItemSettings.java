// Stand-in for Fabric API's FabricItemSettings, for running this mod here.
package net.fabricmc.fabric.api.item.v1;

import net.minecraft.class_1792;
import net.minecraft.class_1814;
import net.minecraft.class_4174;

/**
 * Lacks Fabric API's equipmentSlot, customDamage and maxDamage settings.
 */
public class FabricItemSettings extends class_1792.class_1793 {
	public FabricItemSettings maxCount(int count) { method_7889(count); return this; }
	public FabricItemSettings rarity(class_1814 rarity) { method_7894(rarity); return this; }
	public FabricItemSettings fireproof() { method_24359(); return this; }
	public FabricItemSettings food(class_4174 food) { method_19265(food); return this; }
}
