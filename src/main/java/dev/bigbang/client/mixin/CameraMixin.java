/*
 * Replaces the camera's position and rotation with a cinematic view when one resolves, after the
 * camera's update finishes, then adds a sine shake on top. CinematicController.view gets the
 * current position, field_18718, field_18717 and delta, and CinematicVisibility.resolve may alter
 * the view or null it. A null view leaves the vanilla camera in place. The shake runs after the
 * override, so it also jitters a cinematic view.
 */
package dev.bigbang.client.mixin;

import dev.bigbang.client.CinematicController;
import dev.bigbang.client.CinematicVisibility;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class)
public abstract class CameraMixin {

    @Shadow private float field_18718;
    @Shadow private float field_18717;
    @Shadow private class_243 field_18712;
    @Shadow private boolean field_18719;

    @Shadow protected abstract void method_19327(double x, double y, double z);
    @Shadow protected abstract void method_19325(float yaw, float pitch);

    @Inject(method = "update", at = @At("TAIL"))
    private void bigbang$shake(class_1922 world, class_1297 entity, boolean thirdPerson, boolean inverseView,
            float delta, CallbackInfo ci) {
        CinematicController.View view = CinematicController.view(
                field_18712, field_18718, field_18717, delta);
        view = CinematicVisibility.resolve(view, delta);
        if (view != null) {
            method_19327(view.position().field_1352, view.position().field_1351,
                    view.position().field_1350);
            method_19325(view.yaw(), view.pitch());
            field_18719 = true;
        }
        float strength = dev.bigbang.client.BigBangClient.shake(delta);
        // Zero or negative strength means no shake.
        if (strength <= 0F) return;
        double age = entity.field_6012 + delta;
        // The offsets use different frequencies (2.3, and 2.9 with a 0.7 phase) so they don't move
        // in step, and the second is scaled by 0.65. Both build on field_18718 and field_18717,
        // which the cinematic call above may just have set.
        method_19325(
                field_18718 + (float) Math.sin(age * 2.3) * strength,
                field_18717 + (float) Math.sin(age * 2.9 + 0.7) * strength * 0.65F);
    }
}
