/*
 * Item that is held in use to charge a Spirit Bomb. Use calls SpiritBombManager.begin for a
 * class_3222 user and starts using the hand. Each use tick checks whether enough ticks have passed
 * to release the bomb, and stopping early cancels through the manager. The tooltip shows three
 * lines, one giving the charge time in seconds.
 */
package dev.bigbang;

import java.util.List;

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
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public final class SpiritBombItem extends class_1792 {
    public SpiritBombItem(class_1792.class_1793 settings) { super(settings); }
    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        // A player that LegendaryAbilities reports as casting, reserved or frozen is refused
        // before the method_7357 check or begin runs.
        if (player instanceof class_3222 locked && (LegendaryAbilities.casting(locked.method_5667())
                || LegendaryAbilities.reserved(locked) || LegendaryAbilities.frozen(locked))) {
            return class_1271.method_22431(player.method_5998(hand));
        }
        var stack = player.method_5998(hand);
        if (player.method_7357().method_7904(this)) return class_1271.method_22431(stack);
        // begin runs only after the method_7357 check passes; if it refuses, the hand is never set
        // in use.
        if (player instanceof class_3222 owner && !SpiritBombManager.begin(owner)) return class_1271.method_22431(stack);
        player.method_6019(hand);
        return class_1271.method_22428(stack);
    }
    @Override
    public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remaining) {
        // Elapsed use time is the 72,000 maximum minus remaining. Once it reaches
        // spiritChargeTicks, release runs and method_6075 is called on the player; for example, 60
        // charge ticks release when remaining falls to 71,940.
        if (user instanceof class_3222 p && method_7881(stack) - remaining
                >= BigBangMod.CONFIG.spiritChargeTicks) { SpiritBombManager.release(p); p.method_6075(); }
    }
    @Override
    public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remaining) {
        // Stopping use before release calls cancel for that player's UUID.
        if (user instanceof class_3222 p) SpiritBombManager.cancel(p.method_5667());
    }
    /**
     * The large maximum keeps use going until method_7852 releases the bomb or method_7840 ends
     * it.
     */
    @Override public int method_7881(class_1799 stack) { return 72_000; }
    @Override public class_1839 method_7853(class_1799 stack) { return class_1839.field_8953; }
    @Override public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> lines, class_1836 context) {
        lines.add(class_2561.method_43471("tooltip.bigbang100x.spirit").method_27692(class_124.field_1075));
        // Dividing by 20 uses integer division, so a 50-tick charge shows as 2 seconds.
        lines.add(class_2561.method_43469("tooltip.bigbang100x.spirit_use", BigBangMod.CONFIG.spiritChargeTicks / 20).method_27692(class_124.field_1080));
        lines.add(class_2561.method_43471("tooltip.bigbang100x.spirit_terrain").method_27692(class_124.field_1065));
    }
}
