/*
 * Hands the matrices, consumers and player to KiArmorRenderer.firstPerson after each first-person
 * arm is drawn, together with the matching model part. The renderer's model is cast to class_591
 * so field_3401 can be read for the right arm and field_27433 for the left. The boolean tells
 * which side was drawn.
 */
package dev.bigbang.client.mixin;

import dev.bigbang.client.KiArmorRenderer;

import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public abstract class KiFirstPersonArmorMixin {
    @Inject(method = "renderRightArm", at = @At("TAIL"))
    private void kiRight(class_4587 m, class_4597 s, int l, class_742 p, CallbackInfo ci) {
        KiArmorRenderer.firstPerson(m, s, p,
                ((class_591)(Object)((class_1007)(Object)this).method_4038()).field_3401, true);
    }
    @Inject(method = "renderLeftArm", at = @At("TAIL"))
    private void kiLeft(class_4587 m, class_4597 s, int l, class_742 p, CallbackInfo ci) {
        KiArmorRenderer.firstPerson(m, s, p,
                ((class_591)(Object)((class_1007)(Object)this).method_4038()).field_27433, false);
    }
}
