/*
 * Holds a class_1510 in place while ArcaneManager.frozen reports it and field_9236 is false. In
 * that case tickMovement sets the velocity to class_243.field_1353, advances two float fields,
 * passes the dragon to method_12532 on method_6829's result, and then cancels.
 */
package dev.bigbang.mixin;

import dev.bigbang.ArcaneManager;

import net.minecraft.class_1510;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1510.class)
public abstract class StasisDragonMixin {
    @Inject(method = "tickMovement", at = @At("HEAD"), cancellable = true)
    private void bigbang$arcaneDragonStasis(CallbackInfo ci) {
        class_1510 dragon = (class_1510)(Object)this;
        if (dragon.method_37908().field_9236 || !ArcaneManager.frozen(dragon)) return;
        dragon.method_18799(class_243.field_1353);
        // keep the wings animating while the dragon is held in place
        dragon.field_7019 = dragon.field_7030;
        // Copying before incrementing keeps the previous value one step behind, so each frozen
        // tick moves it on by 0.04F; for example, 1.00 becomes the previous value and 1.04 the
        // current one.
        dragon.field_7030 += 0.04F;
        if (dragon.method_6829() != null) dragon.method_6829().method_12532(dragon);
        ci.cancel();
    }
}
