/*
 * Use handler that sends a server player into DeathBeamManager.cast. A player who is already
 * casting, reserved or frozen is refused, and so is one whose item is on cooldown. The cast itself
 * may also refuse. On the client, where the player is not a server player, only the cooldown check
 * applies before success is reported.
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

/** Held item that triggers a multi-target death beam cast on the server. */
public final class DeathBeamItem extends class_1792 {
    public DeathBeamItem(class_1792.class_1793 settings) { super(settings); }

    @Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        // These checks apply only to server players; on the client the pattern match fails and
        // they are skipped.
        if (player instanceof class_3222 user && (LegendaryAbilities.casting(user.method_5667())
                || LegendaryAbilities.reserved(user) || LegendaryAbilities.frozen(user)))
            return class_1271.method_22431(player.method_5998(hand));
        class_1799 stack = player.method_5998(hand);
        if (player.method_7357().method_7904(this)) return class_1271.method_22431(stack);
        if (player instanceof class_3222 user && !DeathBeamManager.cast(user)) return class_1271.method_22431(stack);
        return class_1271.method_29237(stack, world.field_9236);
    }

    @Override public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        tooltip.add(class_2561.method_43471("tooltip.bigbang100x.death_beam").method_27692(class_124.field_1061));
        tooltip.add(class_2561.method_43471("tooltip.bigbang100x.death_beam_use").method_27692(class_124.field_1080));
    }
}
