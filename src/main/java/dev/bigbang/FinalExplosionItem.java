/*
 * Item whose use starts a Final Explosion cast on the server, and which adds two translated
 * tooltip lines.
 */
package dev.bigbang;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Using the item starts a cast through FinalExplosionManager on the server. */
public final class FinalExplosionItem extends class_1792 {
    public FinalExplosionItem(class_1792.class_1793 settings) { super(settings); }
    @Override public class_1271<class_1799> method_7836(class_1937 w, class_1657 p, class_1268 hand) {
        class_1799 s = p.method_5998(hand);
        // While the item is on cooldown, use fails without attempting a cast.
        if (p.method_7357().method_7904(this)) return class_1271.method_22431(s);
        // Only a class_3222 reaches the cast; a refused cast returns a fail result with the stack.
        if (p instanceof class_3222 owner && !FinalExplosionManager.cast(owner)) return class_1271.method_22431(s);
        // Otherwise returns a success result for the stack, flagged with the world's field_9236.
        return class_1271.method_29237(s, w.field_9236);
    }
    @Override public void method_7851(class_1799 s, class_1937 w, List<class_2561> lines, class_1836 c) {
        lines.add(class_2561.method_43471("tooltip.bigbang100x.final_explosion").method_27692(class_124.field_1065));
        lines.add(class_2561.method_43471("tooltip.bigbang100x.final_explosion_use").method_27692(class_124.field_1080));
    }
}
