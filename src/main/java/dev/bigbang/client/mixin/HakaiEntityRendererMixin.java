/*
 * Controls how the entity render dispatcher draws each entity. The HEAD hook can skip the render
 * outright, and the redirect wraps the inner renderer call so that hakai and arcane material
 * layers can be swapped in. The redirect pushes a matrix frame and lets ArcaneClient and
 * HakaiClient prepare transforms inside it. It pops that frame in a finally block, so the stack
 * stays balanced even when drawing throws.
 */
package dev.bigbang.client.mixin;

import dev.bigbang.client.ArcaneClient;
import dev.bigbang.client.ArcaneDragonPresentation;
import dev.bigbang.client.ArcaneMaterial;
import dev.bigbang.client.CinematicController;
import dev.bigbang.client.HakaiClient;
import dev.bigbang.client.HakaiMaterial;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_898.class)
public abstract class HakaiEntityRendererMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void bigbang$erased(class_1297 entity, double x, double y, double z, float yaw,
            float delta, class_4587 matrices, class_4597 consumers, int light, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        // && binds tighter than ||, so the cinematic and distance checks apply only to
        // client.field_1724. The camera test uses a 1.44 threshold, or a looser 9.0 when a local
        // precision state exists and its lens blend is under 0.16.
        if (HakaiClient.hidden(entity) || dev.bigbang.client.StardustBreakerClient.hidden(entity)
                || entity == client.field_1724
                && CinematicController.active()
                && (client.field_1773.method_19418().method_19326()
                .method_1025(entity.method_5836(delta)) < 1.44
                || dev.bigbang.client.PrecisionClient.local() != null
                && dev.bigbang.client.PrecisionCamera.lensBlend(delta) < 0.16
                && client.field_1773.method_19418().method_19326()
                .method_1025(entity.method_5836(delta)) < 9.0))
            ci.cancel();
    }

    @Redirect(method = "render", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/client/render/entity/EntityRenderer;render(Lnet/minecraft/entity/Entity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V"))
    private void bigbang$genericMaterial(class_897<class_1297> renderer, class_1297 entity,
            float yaw, float delta, class_4587 matrices, class_4597 consumers, int light) {
        ArcaneClient.Effect arcane = ArcaneClient.targetEffect(entity);
        // field_7024 is held aside for the draw only when an arcane effect targets a class_1510
        // entity.
        class_1510 dragon = arcane != null && entity instanceof class_1510 d ? d : null;
        class_1511 crystal = dragon == null ? null : dragon.field_7024;
        matrices.method_22903();
        // The finally block puts field_7024 back and pops the frame on every exit path.
        try {
            if (dragon != null) dragon.field_7024 = null;
            if (arcane != null) ArcaneClient.prepare(entity, matrices, delta);
            HakaiClient.Effect fx = HakaiClient.effect(entity);
            HakaiClient.prepare(entity, matrices);
            // The hakai material replaces only layers whose method_23031 equals
            // class_290.field_1580, only for entities that are not class_1309, and only once the
            // shader exists. Other layers pass through unchanged.
            class_4597 provider = fx != null && !(entity instanceof class_1309)
                    && HakaiMaterial.shader != null
                    ? (layer ->
                    consumers.getBuffer(layer.method_23031() == class_290.field_1580
                            ? HakaiMaterial.layer(renderer.method_3931(entity), fx) : layer))
                    : consumers;
            if (arcane != null && entity instanceof class_1510
                    && ArcaneMaterial.shader != null) {
                // base is a separate local because a lambda can't capture provider, which is
                // reassigned. The arcane mapping runs first and its result then goes through the
                // hakai provider.
                class_4597 base = provider;
                provider = layer -> base.getBuffer(layer.method_23031() == class_290.field_1580
                        ? ArcaneMaterial.layer(renderer.method_3931(entity), arcane,
                        layer.method_23033()) : layer);
                // Counts each render call in which the arcane dragon wrapper is installed.
                ArcaneDragonPresentation.materialDraws++;
            }
            renderer.method_3936(entity, yaw, delta, matrices, provider, light);
        } finally {
            if (dragon != null) dragon.field_7024 = crystal;
            matrices.method_22909();
        }
    }
}
