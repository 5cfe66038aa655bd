/*
 * Cancels move at its head for any class_1297 that LegendaryAbilities.frozen or
 * PrettyBlackHoleManager.cinematicLocked reports, so the requested velocity is discarded and the
 * entity stays put.
 */
package dev.bigbang.mixin;

import dev.bigbang.LegendaryAbilities;
import dev.bigbang.PrettyBlackHoleManager;

import net.minecraft.class_1297;
import net.minecraft.class_1313;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1297.class)
public abstract class StasisMovementMixin {
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void bigbang$stasis(class_1313 type, class_243 velocity, CallbackInfo ci) {
        // The short-circuit OR skips the cinematicLocked query when frozen already returns true.
        if (LegendaryAbilities.frozen((class_1297)(Object)this)
                || PrettyBlackHoleManager.cinematicLocked((class_1297)(Object)this)) ci.cancel();
    }
}
