/*
 * Calls SupernovaManager.disconnect for each player passed to class_3324's remove. The call sits
 * at the method head, so it runs before any of the removal's own steps.
 */
package dev.bigbang.mixin;

import dev.bigbang.SupernovaManager;

import net.minecraft.class_3222;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3324.class)
public abstract class SupernovaPlayerRemovalMixin {
    @Inject(method = "remove", at = @At("HEAD"))
    private void supernova$releaseBeforeSave(class_3222 player, CallbackInfo ci) {
        SupernovaManager.disconnect(player);
    }
}
