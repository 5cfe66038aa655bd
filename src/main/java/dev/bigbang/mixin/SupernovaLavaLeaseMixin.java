/*
 * Cancels onRandomTick on class_3616 at any position SupernovaManager.fluidFrozen reports for the
 * world. It uses the same check as the fluid hooks, so nothing that random tick would do happens
 * at frozen positions.
 */
package dev.bigbang.mixin;

import dev.bigbang.SupernovaManager;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3610;
import net.minecraft.class_3616;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3616.class)
public abstract class SupernovaLavaLeaseMixin {
    @Inject(method = "onRandomTick", at = @At("HEAD"), cancellable = true)
    private void supernova$holdOwnedFire(class_1937 world, class_2338 pos, class_3610 state, class_5819 random, CallbackInfo ci) {
        if (SupernovaManager.fluidFrozen(world, pos)) ci.cancel();
    }
}
