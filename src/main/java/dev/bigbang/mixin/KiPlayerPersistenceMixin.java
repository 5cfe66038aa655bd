/*
 * Adds Ki data to the custom NBT on save and restores it on load, handing both to
 * KiManager.writeNbt and readNbt. Both hooks run at TAIL, after the base class has written or read
 * its own data. Only instances of class_3222 are affected.
 */
package dev.bigbang.mixin;

import dev.bigbang.KiManager;

import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1657.class)
public abstract class KiPlayerPersistenceMixin {
    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void dragonblockz$saveKi(class_2487 nbt, CallbackInfo ci) {
        if ((Object)this instanceof class_3222 p) KiManager.writeNbt(p, nbt);
    }
    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void dragonblockz$loadKi(class_2487 nbt, CallbackInfo ci) {
        if ((Object)this instanceof class_3222 p) KiManager.readNbt(p, nbt);
    }
}
