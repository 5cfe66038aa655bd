/*
 * Suppresses the normal handling of status byte 60 on class_1309. handleStatus is cancelled at its
 * head when the world's field_9236 flag is set and StardustBreakerClient.effect returns a value
 * for the entity.
 */
package dev.bigbang.client.mixin;

import dev.bigbang.client.StardustBreakerClient;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class StardustDeathParticleMixin {
    @Inject(method = "handleStatus(B)V", at = @At("HEAD"), cancellable = true)
    private void bigbang$stardustDeathParticles(byte status, CallbackInfo ci) {
        // 60 is the death particle status
        if (status != 60) return;
        class_1309 entity = (class_1309)(Object)this;
        // Other status bytes, and entities with no effect, fall through to the normal handleStatus
        // body.
        if (entity.method_37908().field_9236 && StardustBreakerClient.effect(entity) != null) {
            ci.cancel();
        }
    }
}
