/*
 * Draws the custom armour pieces through RefinedRelicMaterial instead of the usual armour model,
 * both when worn and when shown as an item. For worn armour, render and firstPerson place each
 * named mesh on the matching part of the entity model. item instead places the meshes with fixed
 * offsets, scales and a rotation. Each path flushes buffered vertices, sets the depth and cull
 * state itself, then calls reset in a finally block. Static counters and last-pitch fields record
 * how many draws happened and what raised poses were seen.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.KiItems;

import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_277;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_757;
import net.minecraft.class_7833;
import net.minecraft.class_811;

public final class KiArmorRenderer implements ArmorRenderer {
    /**
     * Shared by every draw path: reset calls method_1244 on it after each draw.
     */
    private static final class_277 RESET = new class_277();
    /**
     * Running total of limb draws, incremented only after a visible part was drawn.
     */
    public static long drawCalls;
    public static int wornCalls, slimCalls, raisedArmDraws, raisedLegDraws, firstPersonCalls;
    /**
     * Pitch of the most recent arm or leg draw that crossed its raised threshold in limb.
     */
    public static float lastRaisedArmPitch, lastRaisedLegPitch;

    public static void initialize() {
        // One renderer instance serves all four armour items when worn; the registry calls below
        // cover these items when they are drawn as items.
        ArmorRenderer.register(new KiArmorRenderer(), KiItems.HELMET, KiItems.CHESTPLATE, KiItems.LEGGINGS, KiItems.BOOTS);
        BuiltinItemRendererRegistry registry = BuiltinItemRendererRegistry.INSTANCE;
        // The lambdas drop every argument except the mode, pose stack and vertex consumers, so
        // each item differs only by the slot passed to item.
        registry.register(KiItems.HELMET, (st, m, ms, vc, l, o) -> item(class_1304.field_6169, m, ms, vc));
        registry.register(KiItems.CHESTPLATE, (st, m, ms, vc, l, o) -> item(class_1304.field_6174, m, ms, vc));
        registry.register(KiItems.LEGGINGS, (st, m, ms, vc, l, o) -> item(class_1304.field_6172, m, ms, vc));
        registry.register(KiItems.BOOTS, (st, m, ms, vc, l, o) -> item(class_1304.field_6166, m, ms, vc));
    }

    @Override
    public void render(class_4587 m, class_4597 c, class_1799 stack, class_1309 entity, class_1304 slot, int light, class_572<class_1309> model) {
        // With no shader loaded nothing is drawn, and the counters stay unchanged.
        if (RefinedRelicMaterial.shader == null) return;
        // Batched geometry from earlier draws is flushed first, so it is emitted before the render
        // state below is changed.
        if (c instanceof class_4597.class_4598 immediate) immediate.method_22993();
        float time = time();
        // Only a player can report the slim model; any other entity gets full-width arms.
        boolean slim = entity instanceof class_742 player && player.method_3121().equals("slim");
        wornCalls++;
        if (slim) slimCalls++;
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        // The finally block calls reset even if a draw throws, so later rendering does not keep
        // disabled culling.
        try {
            switch (slot) {
                case field_6169 -> {
                    limb("ki_head", model.field_3398, m, time, 1.0F);
                }
                case field_6174 -> {
                    limb("ki_body_chest", model.field_3391, m, time, 1.0F);
                    // Slim players get arms scaled to 0.8 width; limb shifts them sideways to
                    // match.
                    limb("ki_arm_right", model.field_3401, m, time, slim ? 0.8F : 1.0F);
                    limb("ki_arm_left", model.field_27433, m, time, slim ? 0.8F : 1.0F);
                }
                case field_6172 -> {
                    // The hips mesh follows the body part, the same part the chestplate uses.
                    limb("ki_body_hips", model.field_3391, m, time, 1.0F);
                    limb("ki_leg_right", model.field_3392, m, time, 1.0F);
                    limb("ki_leg_left", model.field_3397, m, time, 1.0F);
                }
                case field_6166 -> {
                    limb("ki_boot_right", model.field_3392, m, time, 1.0F);
                    limb("ki_boot_left", model.field_3397, m, time, 1.0F);
                }
                default -> {}
            }
        }
        finally {
            reset();
        }
    }

    private static void limb(String name, class_630 part, class_4587 m, float time, float width) {
        // Hidden parts are skipped before the push, so nothing is left to pop.
        if (!part.field_3665) return;
        m.method_22903();
        try {
            // Applies the part's own transform, so the mesh moves with the model's animation.
            part.method_22703(m);
            // For width 0.8, "ki_arm_right" shifts by +0.01875 and the left arm by -0.01875 before
            // x is scaled to 0.8.
            if (width < 1.0F) m.method_22904(name.endsWith("right") ? 0.01875D : -0.01875D, 0.0D, 0.0D);
            m.method_22905(width, 1.0F, 1.0F);
            RefinedRelicMaterial.draw(name, m, time);
            drawCalls++;
            // An arm pitch past 1.0 radian in either direction counts as raised, for example 1.2
            // or -1.3.
            if (name.startsWith("ki_arm_") && Math.abs(part.field_3654) > 1.0F) {
                raisedArmDraws++;
                lastRaisedArmPitch = part.field_3654;
            }
            // Legs and boots use the lower threshold of 0.55.
            if ((name.startsWith("ki_leg_") || name.startsWith("ki_boot_")) && Math.abs(part.field_3654) > 0.55) {
                raisedLegDraws++;
                lastRaisedLegPitch = part.field_3654;
            }
        }
        finally { m.method_22909(); }
    }

    public static void firstPerson(class_4587 m, class_4597 c, class_742 player, class_630 arm, boolean right) {
        // Draws only when the chest slot holds the chestplate item and the shader exists.
        if (!player.method_6118(class_1304.field_6174).method_31574(KiItems.CHESTPLATE) || RefinedRelicMaterial.shader == null) return;
        if (c instanceof class_4597.class_4598 immediate) immediate.method_22993();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        String name = right ? "ki_arm_right" : "ki_arm_left";
        try {
            // Slim width follows the player's model name, as in the worn path.
            limb(name, arm, m, time(), player.method_3121().equals("slim") ? 0.8F : 1.0F);
            firstPersonCalls++;
        }
        finally { reset(); }
    }

    private static float time() {
        class_310 client = class_310.method_1551();
        // Without a world the time is 0; otherwise it is the world time plus the tick delta over
        // 20, for example (100 + 0.5) / 20 = 5.025.
        return client.field_1687 == null ? 0.0F : (client.field_1687.method_8510() + client.method_1488()) / 20.0F;
    }

    private static void item(class_1304 slot, class_811 mode, class_4587 matrices, class_4597 vertexConsumers) {
        if (RefinedRelicMaterial.shader == null) return;
        if (vertexConsumers instanceof class_4597.class_4598 immediate) immediate.method_22993();
        matrices.method_22903();
        // Moves to the centre of the item's unit cube before the 180° turn.
        matrices.method_22904(0.5, 0.5, 0.5);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0F));
        // Head 1.4, chest 0.9, legs 0.88, and any other slot 1.5; in the two listed modes this is
        // multiplied by 0.83, so the head becomes 1.162.
        float scale = slot == class_1304.field_6169 ? 1.4F
                : slot == class_1304.field_6174 ? 0.9F
                        : slot == class_1304.field_6172 ? 0.88F : 1.5F;
        if (mode == class_811.field_4322 || mode == class_811.field_4321) scale *= 0.83F;
        matrices.method_22905(scale, scale, scale);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-22.0F));
        // This shift comes after the scale and tilt, so its units are scaled; the head is lifted
        // 0.28 and the boots dropped 0.62.
        matrices.method_22904(
                slot == class_1304.field_6169 ? 0.095 : 0.0,
                slot == class_1304.field_6169 ? 0.28 : slot == class_1304.field_6174 ? -0.37
                        : slot == class_1304.field_6172 ? -0.39 : -0.62,
                0.0);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        float animTime = time();
        try {
            switch (slot) {
                case field_6169 -> RefinedRelicMaterial.draw("ki_head", matrices, animTime);
                case field_6174 -> {
                    RefinedRelicMaterial.draw("ki_body_chest", matrices, animTime);
                    // The arms sit 5/16 to each side of the chest and 2/16 up.
                    offset("ki_arm_right", matrices, animTime, -5.0 / 16.0, 2.0 / 16.0, 0.0);
                    offset("ki_arm_left", matrices, animTime, 5.0 / 16.0, 2.0 / 16.0, 0.0);
                }
                case field_6172 -> {
                    // The hips get their own push so their -0.36 drop does not reach the legs.
                    matrices.method_22903();
                    matrices.method_22904(0.0, -0.36, 0.0);
                    RefinedRelicMaterial.draw("ki_body_hips", matrices, animTime);
                    matrices.method_22909();
                    offset("ki_leg_right", matrices, animTime, -0.13, 0.16, 0.0);
                    offset("ki_leg_left", matrices, animTime, 0.13, 0.16, 0.0);
                }
                case field_6166 -> {
                    offset("ki_boot_right", matrices, animTime, -2.4 / 16.0, 0.0, 0.0);
                    offset("ki_boot_left", matrices, animTime, 2.4 / 16.0, 0.0, 0.0);
                }
                default -> {}
            }
        }
        finally {
            // Matches the push at the start of item, leaving the caller's stack depth unchanged.
            matrices.method_22909();
            reset();
        }
    }

    /**
     * Each offset is pushed and popped around a single draw, so offsets never build up across
     * calls.
     */
    private static void offset(String name, class_4587 m, float time, double x, double y, double z) {
        m.method_22903();
        m.method_22904(x, y, z);
        RefinedRelicMaterial.draw(name, m, time);
        m.method_22909();
    }

    /**
     * Re-enables culling and the depth mask, resets blending, and sets the shader after the direct
     * draws.
     */
    private static void reset() {
        RESET.method_1244();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.setShader(class_757::method_34541);
    }
}
