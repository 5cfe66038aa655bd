/*
 * An item type that carries one arcane Kind. Using it asks ArcaneManager to start a cast of that
 * kind unless the item is on cooldown, and its tooltip shows a translated line whose key and
 * colour depend on the kind.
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

public final class ArcaneItem extends class_1792 {
    public final ArcaneManager.Kind kind;

    public ArcaneItem(class_1792.class_1793 settings, ArcaneManager.Kind kind) {
        super(settings);
        this.kind = kind;
    }

    /**
     * An item on cooldown fails on both sides; on the server a start refused by ArcaneManager also
     * fails the use.
     */
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // Client side always reports success; the server decides whether the cast starts.
        if (!player.method_7357().method_7904(this)
                && (!(player instanceof class_3222 owner) || ArcaneManager.start(owner, kind))) {
            return class_1271.method_29237(stack, world.field_9236);
        }
        return class_1271.method_22431(stack);
    }

    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> lines, class_1836 context) {
        // The switch covers every Kind, so a new Kind needs a tooltip key here; MAFUBA and CANDY
        // each have their own colour and DONUTS takes the third.
        String key = switch (kind) {
            case DONUTS -> "galactic_donuts";
            case MAFUBA -> "evil_containment_wave";
            case CANDY -> "candy_beam";
        };
        lines.add(class_2561.method_43471("tooltip.bigbang100x." + key).method_27692(
                kind == ArcaneManager.Kind.MAFUBA ? class_124.field_1060
                        : kind == ArcaneManager.Kind.CANDY ? class_124.field_1076 : class_124.field_1065));
    }
}
