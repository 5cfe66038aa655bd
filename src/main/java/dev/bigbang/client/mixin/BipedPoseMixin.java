/*
 * Overrides the pose of a player's biped model once vanilla setAngles has run, trying a fixed
 * order of ability states and applying only the first that matches. The Supernova, Arcane and
 * Legendary handlers get the four shadowed parts and stop the chain by returning true. After them
 * come the black-hole raise, disc, death beam, hakai, spirit bomb and fusion core poses, each
 * ending in return. KiClient.pose runs only when none of these matched. Because the hook is at
 * TAIL, every value written here replaces or blends with what vanilla just set.
 */
package dev.bigbang.client.mixin;

import dev.bigbang.DeathBeamMath;
import dev.bigbang.SpiritBombMath;
import dev.bigbang.client.ArcaneClient;
import dev.bigbang.client.HakaiClient;
import dev.bigbang.client.LegendaryClient;
import dev.bigbang.client.SupernovaClient;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_572.class)
public abstract class BipedPoseMixin {

    /**
     * Parts read and written below. field_3398's field_3654 and field_3675 feed several arm poses,
     * and field_3391 gets a field_3675 offset only in the hakai pose.
     */
    @Shadow public class_630 field_3401;
    @Shadow public class_630 field_27433;
    @Shadow public class_630 field_3398;
    @Shadow public class_630 field_3391;

    @Inject(method = "setAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void bigbang$pose(class_1309 entity, float limbAngle, float limbDistance, float animationProgress,
            float headYaw, float headPitch, CallbackInfo ci) {
        // Non-player living entities keep the vanilla pose untouched.
        if (entity instanceof class_1657 player) {
            if (SupernovaClient.pose(player, field_3401, field_27433, field_3398, field_3391)) return;
            if (ArcaneClient.pose(player, field_3401, field_27433, field_3398, field_3391)) return;
            if (LegendaryClient.pose(player, field_3401, field_27433, field_3398, field_3391)) return;
            dev.bigbang.client.PrettyBlackHoleClient.Effect blackHole =
                    dev.bigbang.client.PrettyBlackHoleClient.casting(player.method_5667());
            // Only in phase 0 does raise ease in, taking age divided by 20 through smooth, so at
            // age 10 the input is 0.5. Each arm's field_3654 is blended from its vanilla value
            // toward -2.75 by raise, and the other two values scale directly with raise.
            if (blackHole != null && blackHole.phase == 0) {
                float raise = (float) dev.bigbang.PrettyBlackHoleMath.smooth(
                        blackHole.age(0) / 20.0);
                field_3401.field_3654 = field_3401.field_3654 * (1F - raise) - 2.75F * raise;
                field_27433.field_3654 = field_27433.field_3654 * (1F - raise) - 2.75F * raise;
                field_3401.field_3675 = -0.25F * raise;
                field_27433.field_3675 = 0.25F * raise;
                field_3401.field_3674 = -0.15F * raise;
                field_27433.field_3674 = 0.15F * raise;
                return;
            }
            if (dev.bigbang.client.DiscClient.posing(player.method_5667())) {
                boolean charging = dev.bigbang.client.DiscClient.CHARGES.containsKey(
                        player.method_5667());
                // Only the arm picked by the main-arm check (field_6183 selects field_3401) is
                // posed; the other arm keeps its vanilla values.
                class_630 arm = player.method_6068() == class_1306.field_6183 ? field_3401 : field_27433;
                // The ternary binds last, so while a charge entry exists the arm takes fixed
                // values. Otherwise field_3654 follows field_3398 at 0.55 scale, e.g.
                // field_3398.field_3654 = 0.2 gives -1.4 + 0.11 = -1.29.
                arm.field_3654 = charging ? -3.02F : -1.4F + field_3398.field_3654 * 0.55F;
                arm.field_3675 = charging ? 0 : field_3398.field_3675;
                arm.field_3674 = charging ? -0.1F : 0;
                return;
            }
            dev.bigbang.client.DeathBeamClient.Effect death =
                    dev.bigbang.client.DeathBeamClient.casting(player.method_5667());
            if (death != null) {
                // The blend ramps in over 14 ticks. Both arms move from vanilla toward -1.53 plus
                // 0.55 of field_3398.field_3654, and at full blend field_3675 spreads by ±0.3
                // around field_3398's value.
                float amount = (float) DeathBeamMath.smooth(
                        death.age(0) / 14F);
                field_3401.field_3654 = field_3401.field_3654 * (1 - amount)
                        + (-1.53F + field_3398.field_3654 * 0.55F) * amount;
                field_27433.field_3654 = field_27433.field_3654 * (1 - amount)
                        + (-1.53F + field_3398.field_3654 * 0.55F) * amount;
                field_3401.field_3675 = field_3398.field_3675 - 0.3F * amount;
                field_27433.field_3675 = field_3398.field_3675 + 0.3F * amount;
                field_3401.field_3674 = 0.1F * amount;
                field_27433.field_3674 = -0.1F * amount;
                return;
            }
            HakaiClient.Effect hakai = HakaiClient.casting(player.method_5667());
            if (hakai != null) {
                float amount = (float) SpiritBombMath.smooth(
                        hakai.age(0) / 12F);
                // right is true when the effect's mainHand flag agrees with the main-arm check, so
                // a non-main-hand cast by a player whose main arm is field_6183 poses field_27433
                // instead. The ramp here takes 12 ticks.
                boolean right = hakai.mainHand == (player.method_6068() == class_1306.field_6183);
                class_630 arm = right ? field_3401 : field_27433;
                arm.field_3654 = arm.field_3654 * (1 - amount)
                        + (-1.52F + field_3398.field_3654 * 0.70F) * amount;
                arm.field_3675 = field_3398.field_3675 + (right ? -0.12F : 0.12F) * amount;
                arm.field_3674 = (right ? -0.05F : 0.05F) * amount;
                field_3391.field_3675 = (right ? -0.1F : 0.1F) * amount;
                return;
            }
            // Actively using the spirit bomb item gives the high two-arm pose. A throw without
            // item use gives the lower -1.7 pose, whose field_3675 follows field_3398.
            boolean heldBomb = player.method_6115()
                    && player.method_6030().method_31574(dev.bigbang.BigBangMod.SPIRIT_BOMB);
            if (heldBomb || dev.bigbang.client.SpiritBombClient.throwing(player.method_5667())) {
                field_3401.field_3654 = field_27433.field_3654 = heldBomb ? -3.04F : -1.7F;
                field_3401.field_3675 = heldBomb ? -0.16F : field_3398.field_3675 - 0.12F;
                field_27433.field_3675 = heldBomb ? 0.16F : field_3398.field_3675 + 0.12F;
                field_3401.field_3674 = heldBomb ? -0.18F : 0.05F;
                // The second arm mirrors the first arm's field_3674, whichever branch set it.
                field_27433.field_3674 = -field_3401.field_3674;
                return;
            }
            boolean heldCore = player.method_6115()
                    && player.method_6030().method_31574(dev.bigbang.BigBangMod.FUSION_CORE);
            boolean firing = dev.bigbang.client.BigBangClient.firing(player.method_5667());
            if (heldCore || firing) {
                // While the core is held, a small sine wobble of amplitude 0.018 driven by
                // animationProgress is added; firing alone adds none. When both hold, firing picks
                // the field_3675 and field_3674 values.
                float charge = heldCore ? (float) Math.sin(animationProgress * 1.8) * 0.018F : 0;
                field_3401.field_3654 = field_27433.field_3654 = -1.45F + field_3398.field_3654 * 0.80F + charge;
                field_3401.field_3675 = field_3398.field_3675 + (firing ? -0.12F : -0.30F);
                field_27433.field_3675 = field_3398.field_3675 + (firing ? 0.12F : 0.30F);
                field_3401.field_3674 = firing ? 0.04F : 0.20F;
                field_27433.field_3674 = -field_3401.field_3674;
                return;
            }
            // Fallback pose, reached only when no earlier branch returned.
            dev.bigbang.client.KiClient.pose(
                    player, field_3401, field_27433, field_3398, field_3391);
        }
    }
}
