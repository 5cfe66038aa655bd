/*
 * An item that charges a disc throw while the player holds use. Pressing use registers a charge
 * with DiscManager.begin and starts using the item. Each usage tick checks the held time and
 * releases once it reaches the configured charge ticks. Letting go earlier cancels the charge. The
 * use time is made very long, so the throw comes from that tick check rather than from the use
 * running out.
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

public final class DestructoDiscItem extends class_1792 {
    public DestructoDiscItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        // A player who is casting, reserved or frozen cannot start a charge; the use fails before
        // the cooldown is even checked.
        if (player instanceof class_3222 locked && (
                LegendaryAbilities.casting(locked.method_5667())
                        || LegendaryAbilities.reserved(locked)
                        || LegendaryAbilities.frozen(locked))) {
            return class_1271.method_22431(player.method_5998(hand));
        }
        class_1799 stack = player.method_5998(hand);
        if (player.method_7357().method_7904(this)) return class_1271.method_22431(stack);
        // begin returns false if a charge already exists, the item is on cooldown, or the
        // concurrency cap is reached. Only a server player reaches this call, so the client goes
        // on to start using the item without it.
        if (player instanceof class_3222 owner && !DiscManager.begin(owner)) return class_1271.method_22431(stack);
        player.method_6019(hand);
        return class_1271.method_22428(stack);
    }

    // Throws the disc as soon as it has been held for the full charge time.
    @Override
    public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remaining) {
        // The total use time minus the remaining time is the number of ticks held. With 40 charge
        // ticks, the throw is attempted once remaining drops to 71960. After release the use is
        // stopped. Release has already removed the charge, so the cancel that follows finds
        // nothing to cancel.
        if (user instanceof class_3222 player && method_7881(stack) - remaining >= BigBangMod.CONFIG.discChargeTicks) {
            DiscManager.release(player);
            player.method_6075();
        }
    }

    @Override
    public void method_7840(class_1799 stack, class_1937 world, class_1309 entity, int remaining) {
        // Letting go early drops the server-side charge and tells viewers it was cancelled.
        if (entity instanceof class_3222 player) {
            DiscManager.cancel(player.method_5667());
        }
    }

    @Override
    public int method_7881(class_1799 stack) {
        // The use time is far longer than any charge, so the use never finishes before the release
        // or cancel paths end it.
        return 72000;
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8953;
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
        tooltip.add(class_2561.method_43471("tooltip.bigbang100x.disc").method_27692(class_124.field_1054));
        // Integer division turns the tick setting into whole seconds, so 50 ticks shows as 2.
        tooltip.add(class_2561.method_43469("tooltip.bigbang100x.disc_use", BigBangMod.CONFIG.discChargeTicks / 20)
                .method_27692(class_124.field_1080));
        tooltip.add(class_2561.method_43471("tooltip.bigbang100x.disc_cut").method_27692(class_124.field_1065));
    }
}
