/*
 * Hooks four points of the game renderer for the supernova and cinematic effects. It runs a
 * composite pass after each render, skips the world pass when SupernovaSpace reports it covered,
 * hides the hand while a cinematic is active, and blends the returned field of view toward 64.
 */
package dev.bigbang.client.mixin;

import dev.bigbang.client.CinematicController;
import dev.bigbang.client.SupernovaSpace;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public abstract class GameRendererMixin {

    @Inject(method = "render", at = @At("TAIL"))
    private void bigbang$spaceComposite(float delta, long limitTime, boolean tick, CallbackInfo ci) {
        SupernovaSpace.renderHudHidden(delta, tick);
    }

    @Inject(method = "renderWorld", at = @At("HEAD"), cancellable = true)
    private void bigbang$skipCoveredWorld(float delta, long limitTime, class_4587 matrices, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole world pass for this frame.
        if (SupernovaSpace.skipCoveredWorld(delta)) ci.cancel();
    }

    @Inject(method = "renderHand", at = @At("HEAD"), cancellable = true)
    private void bigbang$hideHand(class_4587 matrices, class_4184 camera, float delta, CallbackInfo ci) {
        if (CinematicController.active()) ci.cancel();
    }

    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void bigbang$cinematicLens(class_4184 camera, float delta, boolean changingFov,
            CallbackInfoReturnable<Double> cir) {
        double blend = CinematicController.lensBlend(delta);
        // Blends from vanilla toward 64 by blend, e.g. vanilla 70 with blend 0.5 gives 70 + (64 -
        // 70) * 0.5 = 67. A blend of zero or less leaves the vanilla value.
        if (blend > 0) {
            double vanilla = cir.getReturnValue();
            cir.setReturnValue(vanilla + (64 - vanilla) * blend);
        }
    }
}
