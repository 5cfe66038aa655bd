/*
 * Cancels randomTick on class_4970.class_4971 when SupernovaManager.restoredRandomTicksFrozen
 * returns true for the world, position and state. The mixin instance is itself the state, so it is
 * cast through Object to class_2680 to be passed along.
 */
package dev.bigbang.mixin;

import dev.bigbang.SupernovaManager;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4970.class_4971.class)
public abstract class SupernovaRecoveryBlockLeaseMixin {
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void supernova$preserveRestoredSoil(class_3218 world, class_2338 pos, class_5819 random, CallbackInfo ci) {
        if (SupernovaManager.restoredRandomTicksFrozen(world, pos, (class_2680) (Object) this)) ci.cancel();
    }
}
