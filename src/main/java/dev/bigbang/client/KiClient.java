/*
 * Client-side half of a ki combat system: two network receivers fill a per-player state table and
 * a short-lived impact queue, and each client tick turns that data into key input sent back to the
 * server, looping sounds, one-shot cues and pruning. Packets are checked on the network thread,
 * then applied on the client thread through client.execute, so the static collections are touched
 * only on the client thread. A change of world or a disconnect calls clear, which stops all audio
 * and empties every table. Rendering hooks read the same tables through pose, hud,
 * protectedFighter, defending and guarding.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.KiArmorItem;
import dev.bigbang.KiManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1101;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_630;

public final class KiClient {
    /**
     * Keyed by owner UUID in insertion order, so the size-cap eviction in the STATE receiver drops
     * the oldest non-local entry first. Capped at 32 entries.
     */
    public static final Map<UUID, State> STATES = new LinkedHashMap<>();
    /**
     * Bounded to 64 entries, with the oldest removed first, and pruned in tick once an entry is
     * more than 38 ticks old.
     */
    public static final Deque<Impact> IMPACTS = new ArrayDeque<>();

    /**
     * At most one loop per owner. Loops leave this map by moving to FADING, or by being stopped at
     * once in remove and stopAudio.
     */
    private static final Map<UUID, Loop> LOOPS = new HashMap<>();
    /**
     * Loops still ramping down. Capped at 16, and the oldest is stopped outright when a new one
     * arrives at the cap.
     */
    private static final List<Loop> FADING = new ArrayList<>();
    private static final List<class_1113> CUES = new ArrayList<>();

    private static class_304 charge;
    private static class_304 guard;
    private static class_304 dash;
    private static class_304 perfect;
    /**
     * Last sampled charge-key state, compared each tick so only edges send a start or stop input.
     */
    private static boolean held;
    private static Object world;
    /**
     * Ticks since the last charge input while the key stays down. It resends action 0 every 10
     * ticks.
     */
    private static int lease;
    /**
     * Running totals of sounds started. The shown code only increments them.
     */
    public static int startedLoops;
    public static int startedCues;

    /**
     * Counts tracked loops for which method_4877 reports true. Loops already moved to FADING are
     * not counted.
     */
    public static long playingLoops() {
        var mc = class_310.method_1551();
        return LOOPS.values().stream()
                .filter(s -> mc.method_1483().method_4877(s))
                .count();
    }
    public static long playingCues() {
        var mc = class_310.method_1551();
        return CUES.stream()
                .filter(s -> mc.method_1483().method_4877(s))
                .count();
    }

    public record State(UUID owner, int entityId, float ki, float maxKi, int armor,
                        int flags, int phaseAge, int dashCooldown, int guardCooldown, long received) {
        /**
         * Flag bits: 1 charging, 2 guarding, 4 transforming. Bit 8 is read only by hud.
         */
        public boolean charging() { return (flags & 1) != 0; }
        public boolean guarding() { return (flags & 2) != 0; }
        public boolean transforming() { return (flags & 4) != 0; }
        /**
         * Server phase age plus the world ticks since the packet arrived (never negative) plus the
         * partial tick. Example: phaseAge 20, received 5 ticks ago, delta 0.5 gives 25.5.
         */
        public float age(float delta) {
            var mc = class_310.method_1551();
            return phaseAge + (mc.field_1687 == null ? 0 : Math.max(0, mc.field_1687.method_8510() - received)) + delta;
        }
        public boolean visible() { return charging() || guarding() || transforming(); }
    }

    public record Impact(int entityId, int kind, class_243 origin, class_243 direction, long started) {
        public float age(float delta) {
            var mc = class_310.method_1551();
            // With no world it returns 100, which is past both the 38-tick cutoff in tick and the
            // 8-tick window in pose.
            return mc.field_1687 == null ? 100.0F : (float) (mc.field_1687.method_8510() - started) + delta;
        }
    }

    public static void initialize() {
        charge = KeyBindingHelper.registerKeyBinding(new class_304("key.bigbang100x.ki_charge", 82, "category.bigbang100x.ki"));
        guard = KeyBindingHelper.registerKeyBinding(new class_304("key.bigbang100x.ki_guard", 71, "category.bigbang100x.ki"));
        dash = KeyBindingHelper.registerKeyBinding(new class_304("key.bigbang100x.ki_dash", 88, "category.bigbang100x.ki"));
        perfect = KeyBindingHelper.registerKeyBinding(new class_304("key.bigbang100x.ki_perfect", 66, "category.bigbang100x.ki"));

        // Fields are read in the server's write order: UUID, varint id, two floats, two unsigned
        // bytes, three varints. Malformed values are dropped before any work is queued.
        ClientPlayNetworking.registerGlobalReceiver(KiManager.STATE, (client, handler, buffer, responseSender) -> {
            UUID owner = buffer.method_10790();
            int id = buffer.method_10816();
            float ki = buffer.readFloat();
            float max = buffer.readFloat();
            int armor = buffer.readUnsignedByte();
            int flags = buffer.readUnsignedByte();
            int age = buffer.method_10816();
            int dc = buffer.method_10816();
            int gc = buffer.method_10816();
            if (!Float.isFinite(ki) || !Float.isFinite(max) || max <= 0.0F || max > 100_000.0F
                    || armor > 4 || age < 0 || age > 1_000_000 || dc < 0 || gc < 0) return;
            client.execute(() -> {
                if (client.field_1687 == null) return;
                ensureWorld(client);
                // A new owner at the 32-entry cap evicts the first stored key that is not the
                // local player's. remove stops that owner's loop immediately rather than fading
                // it.
                if (!STATES.containsKey(owner) && STATES.size() >= 32) {
                    var old = STATES.keySet().stream()
                            .filter(k -> client.field_1724 == null || !k.equals(client.field_1724.method_5667()))
                            .findFirst().orElse(null);
                    if (old != null) remove(client, old);
                }
                // ki is clamped to [0, max], so hud's bar ratio stays within 0..1. received stamps
                // the world time used by State.age and by the 100-tick expiry.
                STATES.put(owner, new State(owner, id, Math.max(0, Math.min(max, ki)), max, armor, flags, age, dc, gc, client.field_1687.method_8510()));
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(KiManager.EVENT, (client, handler, buffer, responseSender) -> {
            int id = buffer.method_10816();
            int kind = buffer.readUnsignedByte();
            class_243 p = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            class_243 d = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            // kind is an unsigned byte, so only 0..9 pass. Kinds without a name below still create
            // an impact but play no cue.
            if (kind > 9 || !finite(p) || !finite(d)) return;
            client.execute(() -> {
                if (client.field_1687 == null) return;
                ensureWorld(client);
                var entity = client.field_1687.method_8469(id);
                // A direction of near-zero size (method_1027 below 0.0001) falls back to the
                // entity's method_5828 result, or to +Z if the entity is unknown. Otherwise d is
                // passed through method_1029.
                class_243 facing = d.method_1027() < 0.0001
                        ? (entity == null ? new class_243(0, 0, 1) : entity.method_5828(1.0F)) : d.method_1029();
                while (IMPACTS.size() >= 64) IMPACTS.removeFirst();
                // The stored origin is raised 0.95 on the y axis, while the cue below plays at the
                // unshifted p.
                IMPACTS.addLast(new Impact(id, kind, p.method_1031(0.0, 0.95, 0.0), facing, client.field_1687.method_8510()));
                String name = switch (kind) {
                    case 2 -> "transform";
                    case 5 -> "impact";
                    case 6 -> "perfect";
                    case 7 -> "break";
                    case 8 -> "dash";
                    case 9 -> "reject";
                    default -> null;
                };
                // Cue volume is 0.78 for transform, 0.74 for break and 0.56 for the rest.
                if (name != null) cue(client, name, p, id, kind == 2 ? 0.78F : kind == 7 ? 0.74F : 0.56F);
            });
        });

        ClientTickEvents.END_CLIENT_TICK.register(KiClient::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, m) -> clear(m));
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override public class_2960 getFabricId() { return BigBangMod.id("ki_audio_lifecycle"); }
            @Override public void method_14491(class_3300 manager) { stopAudio(class_310.method_1551()); }
        });
        WorldRenderEvents.LAST.register(KiVisuals::render);
        HudRenderCallback.EVENT.register(KiClient::hud);
        KiVisuals.initialize();
        KiArmorRenderer.initialize();
    }

    private static boolean finite(class_243 v) {
        return Double.isFinite(v.field_1352) && Double.isFinite(v.field_1351) && Double.isFinite(v.field_1350);
    }

    /**
     * Sends a single action byte, only when the server accepts the INPUT channel: 0 charge held, 1
     * charge released, 2 guard, 3 dash, 4 perfect.
     */
    private static void input(int action) {
        if (ClientPlayNetworking.canSend(KiManager.INPUT)) {
            class_2540 b = PacketByteBufs.create();
            b.writeByte(action);
            ClientPlayNetworking.send(KiManager.INPUT, b);
        }
    }

    private static void ensureWorld(class_310 mc) {
        // Identity check. Any world switch wipes state and audio from the previous world before
        // new data is stored.
        if (world != mc.field_1687) {
            // clear resets world to null, so the assignment must come after it.
            clear(mc);
            world = mc.field_1687;
        }
    }

    private static void tick(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            clear(mc);
            return;
        }
        ensureWorld(mc);

        // The charge key counts as held only with no screen open, the game not paused
        // (method_1493) and the player alive (method_5805).
        boolean down = mc.field_1755 == null && !mc.method_1493() && mc.field_1724.method_5805() && charge.method_1434();
        if (down != held) {
            held = down;
            lease = 0;
            input(down ? 0 : 1);
        } else if (down && ++lease >= 10) {
            lease = 0;
            input(0);
        }
        while (guard.method_1436()) if (mc.field_1755 == null && !mc.method_1493()) input(2);
        while (dash.method_1436()) if (mc.field_1755 == null && !mc.method_1493()) input(3);
        while (perfect.method_1436()) if (mc.field_1755 == null && !mc.method_1493()) input(4);

        STATES.entrySet().removeIf(e -> {
            var s = e.getValue();
            var entity = mc.field_1687.method_8469(s.entityId);
            // An entry expires after 100 ticks without an update, or when its entity id is missing
            // or now belongs to a different UUID. Its loop fades rather than cutting off.
            if (mc.field_1687.method_8510() - s.received > 100 || entity == null || !entity.method_5667().equals(e.getKey())) {
                var old = LOOPS.remove(e.getKey());
                if (old != null) fade(mc, old);
                return true;
            }
            return false;
        });

        // Keeps at most 8 visible states whose entity's method_5858 value to the local player is
        // under 5184. The local player's entry sorts first through its -1 key, so it always keeps
        // a slot.
        var audible = STATES.values().stream()
                .filter(s -> s.visible() && mc.field_1687.method_8469(s.entityId) != null
                        && mc.field_1687.method_8469(s.entityId).method_5858(mc.field_1724) < 5184.0)
                .sorted(Comparator.comparingDouble(s -> s.owner.equals(mc.field_1724.method_5667())
                        ? -1.0 : mc.field_1687.method_8469(s.entityId).method_5858(mc.field_1724)))
                .limit(8)
                .toList();
        var desired = new HashSet<UUID>();
        for (var s : audible) desired.add(s.owner);
        // Loops for owners that dropped out of the top 8 fade out. Loops for owners still in it
        // are kept.
        LOOPS.entrySet().removeIf(e -> {
            if (desired.contains(e.getKey())) return false;
            fade(mc, e.getValue());
            return true;
        });
        for (var s : audible) {
            var old = LOOPS.get(s.owner);
            var type = s.charging() || s.transforming() ? "charge_loop" : "guard_loop";
            // Switching between charge or transform and guard fades the old loop and starts a new
            // one of the other type.
            if (old != null && !old.type.equals(type)) {
                LOOPS.remove(s.owner);
                fade(mc, old);
                old = null;
            }
            if (old == null) {
                var loop = new Loop(s.owner, s.entityId, type);
                LOOPS.put(s.owner, loop);
                mc.method_1483().method_4873(loop);
                startedLoops++;
            }
        }

        FADING.removeIf(class_1101::method_4793);
        CUES.removeIf(s -> !mc.method_1483().method_4877(s));
        // Impacts older than 38 ticks are pruned. pose only looks at the first 8 ticks of a
        // perfect-block impact.
        IMPACTS.removeIf(e -> e.age(0.0F) > 38.0F);
    }

    private static void remove(class_310 mc, UUID owner) {
        STATES.remove(owner);
        var old = LOOPS.remove(owner);
        if (old != null) mc.method_1483().method_4870(old);
    }

    /**
     * The loop keeps playing after this and lowers its own gain each tick. At the cap of 16, the
     * oldest fading loop is stopped first.
     */
    private static void fade(class_310 mc, Loop loop) {
        while (FADING.size() >= 16) mc.method_1483().method_4870(FADING.remove(0));
        loop.fade = true;
        FADING.add(loop);
    }

    /**
     * Stops every tracked sound before clearing the lists. It also runs on resource reload, so no
     * tracked sound outlives a reload.
     */
    private static void stopAudio(class_310 mc) {
        for (var s : LOOPS.values()) mc.method_1483().method_4870(s);
        for (var s : FADING) mc.method_1483().method_4870(s);
        for (var s : CUES) mc.method_1483().method_4870(s);
        LOOPS.clear();
        FADING.clear();
        CUES.clear();
    }

    public static void clear(class_310 mc) {
        stopAudio(mc);
        STATES.clear();
        IMPACTS.clear();
        held = false;
        lease = 0;
        world = null;
    }

    /**
     * True for a player whose state shows armor above zero or guarding, or who has any KiArmorItem
     * among the stacks from method_5661. Non-players always return false.
     */
    public static boolean protectedFighter(class_1297 e) {
        if (e instanceof class_1657 p) {
            var s = STATES.get(e.method_5667());
            if (s != null && (s.armor > 0 || s.guarding())) return true;
            for (var stack : p.method_5661()) {
                if (stack.method_7909() instanceof KiArmorItem) return true;
            }
        }
        return false;
    }
    public static boolean defending(class_1297 e) {
        var s = STATES.get(e.method_5667());
        return s != null && s.visible();
    }
    public static boolean guarding(class_1297 e) {
        var s = STATES.get(e.method_5667());
        return s != null && s.guarding();
    }

    public static void pose(class_1657 p, class_630 right, class_630 left, class_630 head, class_630 body) {
        var s = STATES.get(p.method_5667());
        if (s == null || !s.visible()) return;
        float age = s.age(class_310.method_1551().method_1488());
        // Arms rise over the first 8 ticks of the phase. At age 4 the ramp is smooth(0.5) = 0.5,
        // so the forward rotation is -0.19.
        float ramp = (float) smooth(age / 8.0F);
        // 聚氣時兩手漸次抬至胸前
        if (s.charging()) {
            right.field_3654 = -0.38F * ramp; left.field_3654 = -0.38F * ramp;
            right.field_3674 = 0.12F * ramp; left.field_3674 = -0.12F * ramp;
            right.field_3675 = -0.1F * ramp; left.field_3675 = 0.1F * ramp;
            head.field_3654 -= 0.065F * ramp;
        } else if (s.transforming()) {
            // peak blends from 0 to 1 between age 24 and 36. At age 30 it is 0.5, so the arms sit
            // at half the charging lift and the side spread is 0.18 times ramp.
            float peak = (float) smooth((age - 24.0F) / 12.0F);
            right.field_3654 = -0.38F * (1.0F - peak); left.field_3654 = right.field_3654;
            right.field_3674 = (0.12F + 0.12F * peak) * ramp; left.field_3674 = -right.field_3674;
            head.field_3654 -= 0.06F * (1.0F - peak);
        } else {
            // 防禦態：兩臂固定前舉
            right.field_3654 = -0.51F; left.field_3654 = -0.41F;
            right.field_3674 = 0.13F; left.field_3674 = -0.13F;
            for (var e : IMPACTS) {
                // 完美格擋：右臂短暫上托
                if (e.entityId != p.method_5628() || e.kind != 6 || !(e.age(0.0F) < 8.0F)) continue;
                right.field_3654 = -1.43F; right.field_3674 = 0.05F;
                break;
            }
        }
    }

    /**
     * Smoothstep on x clamped to [0, 1]. smooth(0.25) = 0.0625 × 2.5 = 0.15625.
     */
    public static double smooth(double x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    private static void hud(class_332 c, float delta) {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1690.field_1842) return;
        var s = STATES.get(mc.field_1724.method_5667());
        // The bar shows when the player has armor, is in a visible phase, or has flag bit 8 set.
        if (s == null || (s.armor == 0 && !s.visible() && (s.flags & 8) == 0)) return;
        boolean spirit = CinematicController.active();
        // When CinematicController.active() is true, the bar moves to a fixed top-left spot and
        // the hint is left-aligned instead of centred.
        int x = spirit ? 12 : c.method_51421() / 2 - 80;
        int y = spirit ? 26 : c.method_51443() - 99;
        // maxKi is always above 0 after validation. With ki 50 and max 200, the fill is 160 × 0.25
        // = 40 pixels.
        float ratio = s.ki / s.maxKi;
        c.method_25294(x - 2, y - 2, x + 162, y + 12, 0xC10B1422);
        c.method_25294(x, y, x + 160, y + 8, 0xFF23354C);
        // Colour priority is guard, then transform, then ki below 20, then the default.
        int color = s.guarding() ? 0xFFFFCF55 : s.transforming() ? 0xFFFFEB9B : s.ki < 20 ? 0xFFE58350 : 0xFF42C8F6;
        c.method_25294(x, y, x + (int) (160 * ratio), y + 8, color);
        c.method_25294(x, y, x + (int) (160 * ratio), y + 2, 0x66FFFFFF);
        String name = s.charging() ? "CHARGING" : s.transforming() ? "AWAKENING" : s.guarding() ? "SUPER SAIYAN GUARD" : "KI";
        c.method_25303(mc.field_1772, name + "  " + Math.round(s.ki) + " / " + Math.round(s.maxKi), x, y - 12, s.guarding() ? 0xFFE4A2 : 0xBDEBFF);
        // 操作提示；盾態附加完美格擋鍵，衝刺冷卻中附剩餘秒數
        String hint = charge.method_16007().getString() + " Charge  "
                + guard.method_16007().getString() + " Guard  "
                + dash.method_16007().getString() + " Dash";
        if (s.guarding()) hint += "  " + perfect.method_16007().getString() + " Perfect";
        // The cooldown in ticks is shown in seconds at 20 ticks per second. 30 shows as 1.5s.
        if (s.dashCooldown > 0) hint += "  " + String.format(Locale.ROOT, "%.1fs", s.dashCooldown / 20.0F);
        if (spirit) c.method_25303(mc.field_1772, hint, x, y + 14, 0xA5B6CD);
        else c.method_25300(mc.field_1772, hint, c.method_51421() / 2, y + 14, 0xA5B6CD);
    }

    private static void cue(class_310 mc, String name, class_243 p, int id, float volume) {
        // At 16 tracked cues the oldest is stopped and dropped before the new one is added.
        if (CUES.size() >= 16) mc.method_1483().method_4870(CUES.remove(0));
        // Cues for the local player's own entity use zero coordinates, the relative flag and
        // field_5478. All others sit at p with field_5476.
        boolean local = mc.field_1724 != null && mc.field_1724.method_5628() == id;
        class_1113 sound = name.equals("transform")
                ? new TransformCue(id, p, volume, local)
                : new class_1109(BigBangMod.id("ki_" + name), class_3419.field_15248, volume, 1.0F,
                class_5819.method_43047(), false, 0, local ? class_1113.class_1114.field_5478 : class_1113.class_1114.field_5476,
                local ? 0.0 : p.field_1352, local ? 0.0 : p.field_1351, local ? 0.0 : p.field_1350, local);
        CUES.add(sound);
        mc.method_1483().method_4873(sound);
        startedCues++;
    }

    /**
     * Transform sound that fades out early when its entity's state stops transforming and
     * guarding.
     */
    private static final class TransformCue extends class_1101 {
        final int entityId;
        final float gain;
        int age;
        int fade = -1;
        TransformCue(int id, class_243 p, float gain, boolean local) {
            super(class_3414.method_47908(BigBangMod.id("ki_transform")), class_3419.field_15248, class_5819.method_43047());
            this.entityId = id;
            this.gain = gain;
            field_5442 = gain;
            field_18936 = local;
            field_5440 = local ? class_1113.class_1114.field_5478 : class_1113.class_1114.field_5476;
            field_5439 = local ? 0.0 : p.field_1352; field_5450 = local ? 0.0 : p.field_1351; field_5449 = local ? 0.0 : p.field_1350;
        }
        @Override public void method_16896() {
            var mc = class_310.method_1551();
            if (mc.field_1687 == null) { method_24876(); return; }
            age++;
            var entity = mc.field_1687.method_8469(entityId);
            var state = entity == null ? null : STATES.get(entity.method_5667());
            // The early fade can only begin between ticks 6 and 39 of the cue's life, and only
            // once, because fade is then no longer negative.
            if (fade < 0 && age > 5 && age < 40 && (state == null || (!state.transforming() && !state.guarding())))
                fade = 0;
            if (fade >= 0) {
                // Volume follows gain × (1 − smooth(fade/10)). It reaches 0 and finishes on the
                // 10th fading tick, e.g. at fade 5 it is gain × 0.5.
                field_5442 = gain * (float) (1.0 - smooth(++fade / 10.0));
                if (fade >= 10) method_24876();
            }
        }
    }

    /**
     * Repeating sound that follows one owner's entity and ramps its own gain. It starts silent and
     * fades in.
     */
    private static final class Loop extends class_1101 {
        final UUID owner;
        final int entityId;
        final String type;
        boolean fade;
        float gain;
        Loop(UUID owner, int entityId, String type) {
            super(class_3414.method_47908(BigBangMod.id("ki_" + type)), class_3419.field_15248, class_5819.method_43047());
            this.owner = owner;
            this.entityId = entityId;
            this.type = type;
            field_5446 = true;
            field_5451 = 0;
            field_5442 = 0.0F;
            field_5441 = 1.0F;
        }
        @Override public boolean method_4785() { return true; }
        @Override public void method_16896() {
            var mc = class_310.method_1551();
            if (mc.field_1687 == null) { method_24876(); return; }
            var e = mc.field_1687.method_8469(entityId);
            // A missing entity, or an id reused by another UUID, starts the fade-out even if tick
            // has not yet moved this loop to FADING.
            if (e == null || !e.method_5667().equals(owner)) fade = true;
            else {
                field_5439 = e.method_23317(); field_5450 = e.method_23318() + 0.8; field_5449 = e.method_23321();
                field_18936 = mc.field_1724 != null && mc.field_1724.method_5667().equals(owner);
                // For the local owner the sound is placed at the origin with the relative flag, so
                // it does not pan with the player's own movement.
                if (field_18936) { field_5439 = 0.0; field_5450 = 0.0; field_5449 = 0.0; field_5440 = class_1113.class_1114.field_5478; }
                else field_5440 = class_1113.class_1114.field_5476;
            }
            // Gain rises 0.075 per tick, so about 14 ticks to full, and falls 0.08 per tick, so 13
            // ticks from full to zero.
            gain = Math.max(0.0F, Math.min(1.0F, gain + (fade ? -0.08F : 0.075F)));
            var s = STATES.get(owner);
            float intensity = s == null ? 0.0F : (float) smooth(s.age(0.0F) / 36.0F);
            // The charge loop gets louder and higher with phase age, reaching full intensity at
            // age 36: volume goes from 0.30 to 0.47 and pitch from 0.90 to 1.03. The guard loop
            // stays flat at 0.22 and 1.0.
            field_5442 = gain * (type.equals("charge_loop") ? 0.30F + 0.17F * intensity : 0.22F);
            field_5441 = type.equals("charge_loop") ? 0.90F + 0.13F * intensity : 1.0F;
            // The loop ends only once it is fading and fully silent.
            if (fade && gain <= 0.001) { field_5446 = false; method_24876(); }
        }
    }

    private KiClient() {}
}
