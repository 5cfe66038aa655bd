/*
 * Freezes class_3609 behaviour at positions that SupernovaManager.fluidFrozen reports. The
 * scheduled tick at such a position is cancelled, and flow is cancelled when the position passed
 * to it is frozen.
 */
package dev.bigbang.mixin;

import dev.bigbang.SupernovaManager;

import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3609;
import net.minecraft.class_3610;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3609.class)
public abstract class SupernovaFluidLeaseMixin {
    @Inject(method = "onScheduledTick", at = @At("HEAD"), cancellable = true)
    private void supernova$holdOwnedSource(class_1937 world, class_2338 pos, class_3610 state, CallbackInfo ci) {
        if (SupernovaManager.fluidFrozen(world, pos)) ci.cancel();
    }

    @Inject(method = "flow", at = @At("HEAD"), cancellable = true)
    private void supernova$preserveOwnedSource(class_1936 access, class_2338 pos, class_2680 state, class_2350 direction, class_3610 fluid, CallbackInfo ci) {
        // flow receives a class_1936, which is not always a class_1937. Since fluidFrozen takes a
        // class_1937, any other kind skips the check, and flow proceeds normally.
        if (access instanceof class_1937 world && SupernovaManager.fluidFrozen(world, pos)) ci.cancel();
    }
}
