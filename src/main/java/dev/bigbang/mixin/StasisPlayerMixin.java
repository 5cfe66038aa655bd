/*
 * Keeps the handler's player field_14140 still while LegendaryAbilities.frozen or
 * PrettyBlackHoleManager.cinematicLocked applies to it. Incoming move packets are dropped before
 * onPlayerMove handles them. On each tick, the shadowed field_14131 and field_14138 are cleared
 * first.
 */
package dev.bigbang.mixin;

import dev.bigbang.LegendaryAbilities;
import dev.bigbang.PrettyBlackHoleManager;

import net.minecraft.class_2828;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class StasisPlayerMixin {
    @Shadow public class_3222 field_14140;
    @Shadow private boolean field_14131;
    @Shadow private int field_14138;

    @Inject(method = "tick", at = @At("HEAD"))
    private void bigbang$stasisFloating(CallbackInfo ci) {
        // reset the floating check so frozen players are not kicked for flying
        if (LegendaryAbilities.frozen(field_14140) || PrettyBlackHoleManager.cinematicLocked(field_14140)) {
            // Because this runs at HEAD, the rest of tick sees both fields at their reset values,
            // and the counter restarts from 0 on every locked tick instead of building up.
            field_14131 = false;
            field_14138 = 0;
        }
    }

    @Inject(method = "onPlayerMove", at = @At("HEAD"), cancellable = true)
    private void bigbang$stasis(class_2828 packet, CallbackInfo ci) {
        if (LegendaryAbilities.frozen(field_14140) || PrettyBlackHoleManager.cinematicLocked(field_14140)) ci.cancel();
    }
}
