/*
 * Item that, when use begins, tells nearby clients a charge has started. Once the configured
 * charge time has elapsed during use, it fires a blast through BlastManager. Use is refused while
 * LegendaryAbilities holds the player or while the item is on cooldown. Stopping before the charge
 * completes shows a cancelled message.
 */
package dev.bigbang;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * The 72000-tick use time is only a ceiling; the elapsed charge is that value minus the remaining
 * use ticks.
 */
public final class FusionCoreItem extends class_1792 {
    public FusionCoreItem(class_1793 settings) { super(settings); }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        // Returns fail before the cooldown check for a player that LegendaryAbilities reports as
        // casting, reserved or frozen.
        if (player instanceof class_3222 locked && (LegendaryAbilities.casting(locked.method_5667())
                || LegendaryAbilities.reserved(locked) || LegendaryAbilities.frozen(locked)))
            return class_1271.method_22431(player.method_5998(hand));
        class_1799 stack = player.method_5998(hand);
        if (player.method_7357().method_7904(this)) return class_1271.method_22431(stack);
        // Starts use, so the use callbacks below receive the remaining ticks.
        player.method_6019(hand);
        if (player instanceof class_3222 owner) {
            // A fresh id for each use, sent together with the current world time.
            UUID cast = UUID.randomUUID();
            for (class_3222 viewer : ((class_3218) world).method_18456()) {
                // Only players within 65536 of the owner by method_5858 receive the packet. Fields
                // are written in the order a reader must consume them.
                if (viewer.method_5858(owner) > 65536) continue;
                class_2540 buf = PacketByteBufs.create();
                buf.method_10797(owner.method_5667());
                buf.method_10804(BigBangMod.CONFIG.chargeTicks);
                // As in the final explosion START packet, a literal 1 comes before the world id.
                buf.method_10804(1);
                buf.method_10812(world.method_27983().method_29177());
                buf.method_10797(cast);
                buf.writeLong(world.method_8510());
                ServerPlayNetworking.send(viewer, BigBangMod.CHARGE_PACKET, buf);
            }
        }
        return class_1271.method_22428(stack);
    }

    @Override
    public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remainingUseTicks) {
        if (world.field_9236 || !(user instanceof class_3222 player)) return;
        // With 71960 ticks remaining, elapsed is 72000 - 71960 = 40.
        int elapsed = method_7881(stack) - remainingUseTicks;
        if (elapsed >= BigBangMod.CONFIG.chargeTicks) {
            // Runs only on the server. When elapsed reaches chargeTicks it fires the blast, then
            // calls method_6075 on the player.
            BlastManager.fire(player);
            player.method_6075();
        }
    }

    @Override
    public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {
        // The cancelled message appears only on the server, and only when use stops with less than
        // chargeTicks elapsed.
        if (!world.field_9236 && user instanceof class_3222 player
                && method_7881(stack) - remainingUseTicks < BigBangMod.CONFIG.chargeTicks) {
            player.method_7353(class_2561.method_43471("message.bigbang100x.cancelled")
                    .method_27692(class_124.field_1080), true);
        }
    }

    @Override
    public int method_7881(class_1799 stack) { return 72000; }

    @Override
    public class_1839 method_7853(class_1799 stack) { return class_1839.field_8953; }

    @Override
    public boolean method_7886(class_1799 stack) { return true; }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> lines, class_1836 context) {
        // Three fixed translated lines that do not depend on the stack or the world.
        lines.add(class_2561.method_43471("tooltip.bigbang100x.power").method_27692(class_124.field_1075));
        lines.add(class_2561.method_43471("tooltip.bigbang100x.use").method_27692(class_124.field_1080));
        lines.add(class_2561.method_43471("tooltip.bigbang100x.terrain").method_27692(class_124.field_1065));
    }
}
