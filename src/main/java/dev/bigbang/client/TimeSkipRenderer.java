/*
 * Draws a time-skip effect for each entry in TimeSkipClient.EFFECTS during world rendering, once
 * the shaders are set. Each effect gets an age in ticks and is drawn only between ages 10 and 140.
 * The drawing is a camera-facing billboard, orbiting shards, additive rings and dust, strike
 * trails and flashes, then up to five posed copies of the owner's player model. All geometry is
 * built in world coordinates after the matrix stack is shifted by the negative camera position.
 * EnergyRenderer supplies Frame, a second shader and the shape builders, and TimeSkipMath and
 * PresentationTimeline supply the timing curves. The finally blocks reset the static proxy flag
 * and the GL state.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.PresentationTimeline;
import dev.bigbang.TimeSkipMath;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1007;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_277;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_591;
import net.minecraft.class_5944;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_897;

import org.joml.Matrix4f;

public final class TimeSkipRenderer {
    /**
     * Assigned elsewhere; render draws nothing while it is null, and it serves the billboard pass
     * (Mode 0) and the shard pass (Mode 1).
     */
    public static class_5944 shader;
    /**
     * Package-private and true only inside afterimage's try block; both finally blocks clear it,
     * so an exception cannot leave it set.
     */
    static boolean proxy;
    /**
     * RGB triple in the 0..1 range, handed to the EnergyRenderer builders as a colour.
     */
    private static final float[] VIOLET = {0.52F, 0.20F, 1.0F};
    private static final float[] ICE = {0.65F, 0.78F, 1.0F};
    private static final class_277 RESET = new class_277();
    /**
     * Separate buffer source used only for the afterimage model draws and flushed right after each
     * one.
     */
    private static final class_4597.class_4598 PROXIES = class_4597.method_22991(new class_287(8192));

    public static void render(WorldRenderContext ctx) {
        // Returning before the push means no pop is owed on this path.
        if (TimeSkipClient.EFFECTS.isEmpty() || shader == null || EnergyRenderer.shader == null) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        class_4587 matrices = ctx.matrixStack();
        class_243 camera = ctx.camera().method_19326();
        matrices.method_22903();
        // Later vertices can use absolute positions such as effect.contact, because the camera
        // offset is already on the stack.
        matrices.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
        try {
            for (TimeSkipClient.Effect effect : TimeSkipClient.EFFECTS.values()) {
                // The age includes the partial tick; time is in seconds at 20 ticks each, so age
                // 50 gives a Time uniform of 2.5.
                float age = effect.age(ctx.tickDelta());
                float time = age / 20F;
                float field = (float) TimeSkipMath.field(age);
                // The effect is visible only for ages 10..140, and field is used only after this
                // check.
                if (age < 10F || age > 140F) continue;

                class_243 centre = effect.contact;
                class_243 side = TimeSkipMath.side(effect.aim);
                // The face frame is built along camera minus centre, so billboards and rings drawn
                // with it turn toward the viewer, while up lies flat for ground rings.
                EnergyRenderer.Frame face = new EnergyRenderer.Frame(camera.method_1020(centre));
                EnergyRenderer.Frame up = new EnergyRenderer.Frame(new class_243(0, 1, 0));
                // Read once per effect, because nothing pushes the stack again until afterimage
                // runs.
                Matrix4f matrix = matrices.method_23760().method_23761();

                RenderSystem.enableBlend();
                RenderSystem.blendFunc(770, 771);
                RenderSystem.enableDepthTest();
                // Depth is tested but not written, so the translucent layers do not hide one
                // another; with culling off, both sides show.
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.setShader(() -> shader);
                shader.method_34582("Time").method_1251(time);
                shader.method_34582("Mode").method_35649(0);

                // The three passes each begin this shared buffer, fill it and hand the built
                // result to method_43433 before the next begin.
                class_287 buffer = class_289.method_1348().method_1349();
                // Central violet billboard facing the camera.
                buffer.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
                EnergyRenderer.billboard(buffer, matrix, face, centre, 5.2, VIOLET, field * 0.30F);
                class_286.method_43433(buffer.method_1326());

                // Orbiting shards, pushed outward once the release starts.
                shader.method_34582("Mode").method_35649(1);
                buffer.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
                // The argument is 0 at age 100 and 1 at age 120.
                double release = TimeSkipMath.smooth((age - 100F) / 20F);
                // Integer division with a floor of 10: active 2 gives 15 shards, and active 4
                // gives 30/4=7, which is raised to 10.
                int shards = Math.max(10, 30 / PresentationBudget.active());
                for (int i = 0; i < shards; i++) {
                    // Each shard turns about 137.5 degrees from the one before.
                    double angle = i * 2.399963d;
                    // The radius cycles through six bands from 2.1 to 3.85; dy scatters heights
                    // over -2.4..2.4, so i=3 gives 51%29=22 and 22/29*4.8-2.4 ≈ 1.24.
                    double radius = 2.1 + i % 6 * 0.35;
                    double dy = ((i * 17) % 29 / 29.0) * 4.8 - 2.4;
                    class_243 radial = new class_243(Math.cos(angle), 0, Math.sin(angle));
                    // After the release, shards move out by release*(1.5..4.5) and drift 0.8 up on
                    // even indices or 0.8 down on odd ones.
                    class_243 point = centre.method_1019(radial.method_1021(radius + release * (1.5 + i % 4)))
                            .method_1031(0, dy + release * (i % 2 == 0 ? 0.8 : -0.8), 0);
                    EnergyRenderer.Frame plane = new EnergyRenderer.Frame(radial.method_1031(0, 0.25 * Math.sin(i), 0));
                    double size = 0.24 + i % 5 * 0.08;
                    class_243 a = point.method_1019(plane.u.method_1021(-size)).method_1019(plane.v.method_1021(-size * 0.65));
                    class_243 b = point.method_1019(plane.u.method_1021(size * 0.85)).method_1019(plane.v.method_1021(-size * 0.30));
                    class_243 c = point.method_1019(plane.u.method_1021(size * 0.20)).method_1019(plane.v.method_1021(size * 1.6));
                    // Passing c twice collapses the quad into a triangle shard; every third shard
                    // (i%3==0) is ICE-coloured.
                    EnergyRenderer.quad(buffer, matrix, a, b, c, c, i % 3 == 0 ? ICE : VIOLET, field * 0.38F, 0, 0, 1, 1);
                }
                class_286.method_43433(buffer.method_1326());

                // Additive pass: ground ring and drifting dust.
                RenderSystem.setShader(() -> EnergyRenderer.shader);
                // Source alpha with ONE makes this pass additive, so overlapping rings and dust
                // brighten.
                RenderSystem.blendFunc(770, 1);
                EnergyRenderer.shader.method_34582("Time").method_1251(time);
                EnergyRenderer.shader.method_34582("Mode").method_35649(2);
                buffer.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
                // The ring sits 0.045 above the level centre minus 0.55*height.
                EnergyRenderer.ring(buffer, matrix, up, centre.method_1031(0, -effect.height * 0.55 + 0.045, 0), 2.7, 0.025,
                        VIOLET, field * 0.45F);
                // The count is 78/active with a floor of 20; the radius spans 1.8..4.7 and the
                // height spans -1.7..2.8 around the centre.
                int dust = Math.max(20, 78 / PresentationBudget.active());
                for (int i = 0; i < dust; i++) {
                    double angle = i * 2.399963;
                    double radius = 1.8 + ((i * 11) % 43) / 43.0 * 2.9;
                    double dustY = ((i * 19) % 71) / 71.0 * 4.5 - 1.7;
                    class_243 particle = centre.method_1031(Math.cos(angle) * radius, dustY, Math.sin(angle) * radius);
                    // Once the release starts, each speck is pushed outward along its direction
                    // from the centre, up to 2 blocks.
                    if (age >= 100F) particle = particle.method_1019(particle.method_1020(centre).method_1029().method_1021(release * 2));
                    EnergyRenderer.ribbon(buffer, matrix, particle.method_1031(0, -0.022, 0), particle.method_1031(0, 0.022, 0),
                            face.u, 0.016, i % 4 == 0 ? ICE : VIOLET, field * (0.36F + 0.25F * (float) Math.sin(i * i)));
                }

                // Per-strike trails, fist rings and impact flashes.
                for (int i = 0; i < 5; i++) {
                    // dt is negative before strike i lands, and the trail ring below clamps it to
                    // keep a 0.19 radius.
                    double alpha = TimeSkipMath.afterimage(age, i);
                    double dt = age - TimeSkipMath.strikeTick(i);
                    class_243 foot = TimeSkipMath.strikeFoot(centre, effect.aim, effect.height, i);
                    // The fist point lies 0.9 along the direction from foot+1.25 toward the
                    // centre, at height 1.25 above the foot.
                    class_243 fist = foot.method_1019(centre.method_1020(foot.method_1031(0, 1.25, 0)).method_1029().method_1021(0.9))
                            .method_1031(0, 1.25, 0);
                    if (alpha > 0) {
                        class_243 source = effect.anchor.method_1031(0, 1, 0);
                        class_243 end = foot.method_1031(0, 1, 0);
                        for (int k = 0; k < 4; k++) {
                            // Four ribbons are stacked 0.14 apart, at offsets -0.21, -0.07, 0.07
                            // and 0.21.
                            double height = (k - 1.5) * 0.14;
                            EnergyRenderer.ribbon(buffer, matrix, source.method_1031(0, height, 0), end.method_1031(0, height, 0),
                                    side, 0.025, ICE, (float) alpha * 0.10F);
                        }
                        EnergyRenderer.ring(buffer, matrix, new EnergyRenderer.Frame(centre.method_1020(fist)), fist,
                                0.19 + Math.max(0, dt) * 0.065, 0.018, ICE, (float) alpha * 0.55F);
                    }
                    // The flash lasts nine ticks from the strike, over dt in [0, 9), and its ring
                    // grows 0.18 per tick.
                    if (dt >= 0 && dt < 9) {
                        float flash = (float) PresentationTimeline.impactFlash(dt);
                        EnergyRenderer.Frame strikePlane = new EnergyRenderer.Frame(centre.method_1020(fist));
                        EnergyRenderer.ring(buffer, matrix, strikePlane, centre, 0.30 + dt * 0.18, 0.030, ICE, flash * 0.70F);
                        EnergyRenderer.ribbon(buffer, matrix, fist, centre, side, 0.060 * flash, ICE, flash * 0.85F);
                        EnergyRenderer.lightning(buffer, matrix, face, centre,
                                centre.method_1019(side.method_1021(i % 2 == 0 ? 1.8 : -1.8)).method_1031(0, (i % 3 - 1) * 0.7, 0),
                                time, i + 420, 0.018, VIOLET, flash * 0.70F);
                    }
                }

                // Expanding shock rings that fade out after the release.
                if (age >= 100F) {
                    double elapsed = age - 100F;
                    double fade = 1 - TimeSkipMath.smooth(elapsed / 40);
                    EnergyRenderer.ring(buffer, matrix, up, centre.method_1031(0, -effect.height * 0.55 + 0.10, 0),
                            0.8 + elapsed * 0.25, 0.055, ICE, (float) fade * 0.68F);
                    EnergyRenderer.ring(buffer, matrix, face, centre, 0.6 + elapsed * 0.18, 0.060, VIOLET, (float) fade * 0.72F);
                }
                // One draw covers all the additive geometry of this effect.
                class_286.method_43433(buffer.method_1326());

                class_1657 entity = client.field_1687.method_18470(effect.owner);
                // Copies are drawn only within 96 blocks (9216 = 96²) and only when the owner
                // resolves to a class_742.
                if (camera.method_1025(centre) < 9216 && entity instanceof class_742 player) {
                    for (int i = 0; i < 5; i++) {
                        double opacity = TimeSkipMath.afterimage(age, i);
                        // Near-invisible copies are skipped, and the rest are capped at 0.56
                        // opacity.
                        if (opacity > 0.002) afterimage(client, matrices, player, effect, age, i, (float) opacity * 0.56F);
                    }
                }
            }
        } finally {
            proxy = false;
            // Balances the push made before the loop.
            matrices.method_22909();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RESET.method_1244();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
        }
    }

    /**
     * Poses the owner's model as strike index's punch at that strike's foot point and draws it
     * tinted through PROXIES.
     */
    private static void afterimage(class_310 client, class_4587 matrices, class_742 player,
            TimeSkipClient.Effect effect, float age, int index, float opacity) {
        class_897<? super class_742> renderer = client.method_1561().method_3953(player);
        // Renderers of any other type are skipped, because only class_1007 exposes the model.
        if (!(renderer instanceof class_1007 skin)) return;
        class_591<class_742> model = skin.method_4038();
        class_630[] parts = {model.field_3398, model.field_3394, model.field_3391, model.field_3401, model.field_27433,
                model.field_3392, model.field_3397, model.field_3483, model.field_3486, model.field_3484, model.field_3479,
                model.field_3482};
        class_5603[] transforms = new class_5603[parts.length];
        // The model belongs to the renderer, so each part's transform is saved here and restored
        // in finally, which keeps this pose out of the player's normal rendering.
        for (int i = 0; i < parts.length; i++) transforms[i] = parts[i].method_32084();
        matrices.method_22903();
        proxy = true;
        try {
            class_243 foot = TimeSkipMath.strikeFoot(effect.contact, effect.aim, effect.height, index);
            class_243 toward = effect.contact.method_1020(foot.method_1031(0, 1, 0));
            // The yaw comes from the horizontal direction to the contact point: toward (0,0,1)
            // gives atan2(1,0)=90°, so the yaw is 0 and the rotation is 180°.
            float yaw = (float) (Math.toDegrees(Math.atan2(toward.field_1350, toward.field_1352)) - 90);
            float punch = (float) TimeSkipMath.punch(age, index);
            matrices.method_22904(foot.field_1352, foot.field_1351, foot.field_1350);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180 - yaw));
            // Vanilla entity models are pixel-authored upside down; flip and ground it.
            matrices.method_22905(-1, -1, 1);
            matrices.method_22904(0, -1.501, 0);
            // The call below sets a base pose, and the assignments after it override the head,
            // body, arms and legs.
            model.method_17087(player, 0, 0, age, 0, 0);
            // The pitch is negative when the target is above: one block up over one block across
            // gives -π/4.
            float aimPitch = (float) -Math.atan2(toward.field_1351,
                    Math.sqrt(toward.field_1352 * toward.field_1352 + toward.field_1350 * toward.field_1350));
            // Pose the model as a punch aimed at the contact point.
            model.field_3398.field_3654 = aimPitch * 0.60F;
            model.field_3398.field_3675 = 0;
            model.field_3394.method_17138(model.field_3398);
            model.field_3391.field_3675 = index % 2 == 0 ? -0.3F : 0.3F;
            // Even strikes lead with field_3401 and twist the body to -0.3; odd strikes use the
            // other arm and twist to 0.3.
            boolean right = index % 2 == 0;
            class_630 lead = right ? model.field_3401 : model.field_27433;
            class_630 support = right ? model.field_27433 : model.field_3401;
            // At punch 0 the lead arm rests at -0.45, and at punch 1 it reaches -1.55+aimPitch;
            // punch 0.5 with a level aim gives -1.0.
            lead.field_3654 = -0.45F + (-1.10F + aimPitch) * punch;
            lead.field_3675 = right ? -0.18F : 0.18F;
            lead.field_3674 = 0;
            support.field_3654 = -0.95F;
            support.field_3675 = right ? 0.42F : -0.42F;
            model.field_3392.field_3654 = 0.4F;
            model.field_3397.field_3654 = -0.5F;
            model.field_3392.field_3674 = 0.1F;
            model.field_3397.field_3674 = -0.1F;
            // Each overlay part copies the angles of its base part, so the two layers stay
            // together.
            model.field_3486.method_17138(model.field_3401);
            model.field_3484.method_17138(model.field_27433);
            model.field_3479.method_17138(model.field_3392);
            model.field_3482.method_17138(model.field_3397);
            model.field_3483.method_17138(model.field_3391);
            model.method_2828(matrices, PROXIES.getBuffer(class_1921.method_23580(player.method_3117())),
                    15728880, class_4608.field_21444, 0.62F, 0.6F, 1, opacity);
            // Flushed while the flip matrix is still pushed and proxy is still true.
            PROXIES.method_22993();
        } finally {
            // Restores the saved transforms even if posing or drawing throws.
            for (int i = 0; i < parts.length; i++) parts[i].method_32085(transforms[i]);
            proxy = false;
            matrices.method_22909();
        }
    }
}
