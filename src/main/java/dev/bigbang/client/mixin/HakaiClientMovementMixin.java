/*
 * Blocks entity movement and look changes while hakai or legendary effects hold an entity, by
 * cancelling move and changeLookDirection at HEAD. Both checks first require field_9236 on the
 * entity's world to be true.
 */
package dev.bigbang.client.mixin;

import dev.bigbang.client.HakaiClient;

import net.minecraft.class_1297;
import net.minecraft.class_1313;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1297.class)
public abstract class HakaiClientMovementMixin {
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void bigbang$stasis(class_1313 type, class_243 velocity, CallbackInfo ci) {
        class_1297 e = (class_1297)(Object)this;
        if (e.method_37908().field_9236
                && (HakaiClient.frozen(e) || dev.bigbang.client.LegendaryClient.locked(e)))
            ci.cancel();
    }

    /**
     * Look is blocked by casterLocked, which is a different check from the frozen one that blocks
     * movement.
     */
    @Inject(method = "changeLookDirection", at = @At("HEAD"), cancellable = true)
    private void bigbang$castingLook(double x, double y, CallbackInfo ci) {
        class_1297 e = (class_1297)(Object)this;
        if (e.method_37908().field_9236
                && (HakaiClient.casterLocked(e)
                || dev.bigbang.client.LegendaryClient.locked(e)))
            ci.cancel();
    }
}
