/*
 * Stops receiveNeighborFluids on class_2404 at any position that SupernovaManager.fluidFrozen
 * reports for the world, returning false at once so the method body does not run.
 */
package dev.bigbang.mixin;

import dev.bigbang.SupernovaManager;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2404;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2404.class)
public abstract class SupernovaFluidBlockLeaseMixin {
    @Inject(method = "receiveNeighborFluids", at = @At("HEAD"), cancellable = true)
    private void supernova$holdOwnedMixing(class_1937 world, class_2338 pos, class_2680 state, CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value on a cancellable CallbackInfoReturnable also cancels the call, so
        // the original logic is skipped.
        if (SupernovaManager.fluidFrozen(world, pos)) cir.setReturnValue(false);
    }
}
