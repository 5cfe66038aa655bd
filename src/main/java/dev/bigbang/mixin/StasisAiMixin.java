/*
 * Skips tickNewAi for any class_1308 that LegendaryAbilities.frozen reports, cancelling at the
 * method head so none of that tick's AI update runs.
 */
package dev.bigbang.mixin;

import dev.bigbang.LegendaryAbilities;

import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1308.class)
public abstract class StasisAiMixin {
    @Inject(method = "tickNewAi", at = @At("HEAD"), cancellable = true)
    private void bigbang$stasis(CallbackInfo ci) {
        if (LegendaryAbilities.frozen((class_1308)(Object)this)) ci.cancel();
    }
}
