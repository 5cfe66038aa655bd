/*
 * Armor item built on the fixed ki armor material; its tooltip adds a gold set description and a
 * gray ki-controls line.
 */
package dev.bigbang;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1738;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

/** Armor piece whose tooltip describes the set and its ki controls. */
public final class KiArmorItem extends class_1738 {
    public KiArmorItem(class_1738.class_8051 type, class_1792.class_1793 settings) { super(KiArmorMaterial.INSTANCE, type, settings); }

    /**
     * Adds two translated lines, independent of the stack, world or context, after any existing
     * entries.
     */
    @Override public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        tooltip.add(class_2561.method_43471("tooltip.bigbang100x.saiyan_armor").method_27692(class_124.field_1065));
        tooltip.add(class_2561.method_43471("tooltip.bigbang100x.ki_controls").method_27692(class_124.field_1080));
    }
}
