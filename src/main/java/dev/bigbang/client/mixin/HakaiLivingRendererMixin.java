/*
 * Changes how living entities draw while Hakai, Arcane or StardustBreaker effects are on them. A
 * HEAD and TAIL pair around render shares three fields. HEAD may push a matrix frame that anchors
 * a class_1308 at the stardust position and may zero field_6213, and TAIL undoes both, so the two
 * hooks must run as a pair. getRenderLayer picks a material with Arcane first, then Stardust, then
 * Hakai. The feature redirect skips feature layers while an effect is in progress, and hasLabel is
 * forced false under any of the three effects.
 */
package dev.bigbang.client.mixin;

import dev.bigbang.client.ArcaneClient;
import dev.bigbang.client.ArcaneMaterial;
import dev.bigbang.client.HakaiClient;
import dev.bigbang.client.HakaiMaterial;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_922.class)
public abstract class HakaiLivingRendererMixin {
    /**
     * Set at HEAD and cleared at TAIL. They live on the renderer rather than the entity, so they
     * hold only for the render call in progress.
     */
    @Unique private boolean bigbang$prismaticDeath;
    @Unique private boolean bigbang$prismaticAnchor;
    @Unique private int bigbang$deathTime;

    @Inject(method = "render(Lnet/minecraft/entity/LivingEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V", at = @At("HEAD"))
    private void bigbang$prepare(class_1309 e, float yaw, float delta, class_4587 matrices,
            class_4597 consumers, int light, CallbackInfo ci) {
        HakaiClient.prepare(e, matrices);
        dev.bigbang.client.StardustBreakerClient.Effect stardust =
                dev.bigbang.client.StardustBreakerClient.effect(e);
        // The anchor applies only to a class_1308 with a stardust effect for which method_5805
        // returns false.
        bigbang$prismaticAnchor = stardust != null && e instanceof class_1308 && !e.method_5805();
        if (bigbang$prismaticAnchor) {
            matrices.method_22903();
            // The translation uses the offset from method_30950(delta) to the effect's position,
            // so the body is drawn relative to stardust.position().
            class_243 anchored = stardust.position().method_1020(e.method_30950(delta));
            matrices.method_22904(anchored.field_1352, anchored.field_1351,
                    anchored.field_1350);
        }
        // Runs after the anchor push, so its transform lands inside that frame.
        dev.bigbang.client.StardustBreakerClient.prepare(e, matrices);
        bigbang$prismaticDeath = stardust != null;
        // Without a stardust effect, field_6213 is left as is and TAIL restores nothing.
        if (!bigbang$prismaticDeath) return;
        bigbang$deathTime = e.field_6213;
        e.field_6213 = 0; // hides the vanilla death animation for this frame; restored at TAIL
    }

    @Inject(method = "render(Lnet/minecraft/entity/LivingEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V", at = @At("TAIL"))
    private void bigbang$restoreDeath(class_1309 e, float yaw, float delta, class_4587 matrices,
            class_4597 consumers, int light, CallbackInfo ci) {
        // The death value is restored before the pop, and both flags are reset so a later render
        // without an effect doesn't act on them.
        if (bigbang$prismaticDeath) e.field_6213 = bigbang$deathTime;
        bigbang$prismaticDeath = false;
        if (bigbang$prismaticAnchor) matrices.method_22909();
        bigbang$prismaticAnchor = false;
    }

    @Inject(method = "getRenderLayer", at = @At("RETURN"), cancellable = true)
    private void bigbang$material(class_1309 entity, boolean showBody, boolean translucent, boolean outline,
            CallbackInfoReturnable<class_1921> cir) {
        // Arcane is checked first, so it wins when an entity carries several effects. Each
        // material applies only when its shader is loaded; otherwise the next check runs.
        ArcaneClient.Effect arcane = ArcaneClient.effect(entity);
        if (arcane != null && ArcaneMaterial.shader != null) {
            class_897<class_1309> renderer = (class_897<class_1309>)(Object)this;
            cir.setReturnValue(ArcaneMaterial.layer(renderer.method_3931(entity), arcane));
            return;
        }

        dev.bigbang.client.StardustBreakerClient.Effect stardust =
                dev.bigbang.client.StardustBreakerClient.effect(entity);
        if (stardust != null && dev.bigbang.client.StardustBreakerMaterial.shader != null) {
            class_897<class_1309> renderer = (class_897<class_1309>)(Object)this;
            cir.setReturnValue(dev.bigbang.client.StardustBreakerMaterial.layer(
                    renderer.method_3931(entity), stardust));
            return;
        }

        HakaiClient.Effect fx = HakaiClient.effect(entity);
        // No effect or no shader keeps the layer vanilla returned.
        if (fx == null || HakaiMaterial.shader == null) return;
        class_897<class_1309> r =
                (class_897<class_1309>)(Object)this;
        cir.setReturnValue(HakaiMaterial.layer(r.method_3931(entity), fx));
    }

    @Redirect(method = "render(Lnet/minecraft/entity/LivingEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/entity/feature/FeatureRenderer;render(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;ILnet/minecraft/entity/Entity;FFFFFF)V"))
    private void bigbang$equipment(class_3887 feature, class_4587 matrices,
            class_4597 consumers, int light, class_1297 e, float limbAngle,
            float limbDistance, float tickDelta, float animationProgress, float headYaw,
            float headPitch) {
        HakaiClient.Effect fx = HakaiClient.effect(e);
        dev.bigbang.client.StardustBreakerClient.Effect stardust =
                dev.bigbang.client.StardustBreakerClient.effect(e);
        ArcaneClient.Effect arcane = ArcaneClient.effect(e);
        // The feature draws only when arcane is absent or of kind DONUTS and neither stardust nor
        // hakai progress at tickDelta is above zero. A progress of exactly 0 still draws.
        if ((arcane == null || arcane.kind == ArcaneClient.Kind.DONUTS)
                && (stardust == null || stardust.progress(tickDelta) <= 0F)
                && (fx == null || fx.progress(tickDelta) <= 0F))
            feature.method_4199(matrices, consumers, light, e, limbAngle, limbDistance,
                    tickDelta, animationProgress, headYaw, headPitch);
    }

    @Inject(method = "hasLabel(Lnet/minecraft/entity/LivingEntity;)Z", at = @At("HEAD"), cancellable = true)
    private void bigbang$hideLabel(class_1309 e, CallbackInfoReturnable<Boolean> ci) {
        // Setting the return value at HEAD cancels the vanilla label logic for any entity under
        // one of the three effects.
        if (ArcaneClient.effect(e) != null || HakaiClient.effect(e) != null
                || dev.bigbang.client.StardustBreakerClient.effect(e) != null)
            ci.setReturnValue(false);
    }
}
