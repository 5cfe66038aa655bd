/*
 * Client entry point that sets up the mod's client modules, shaders, item renderer, skip key and
 * two packet receivers, then drives charge and blast presentation every tick. Charge and blast
 * packets are decoded on the network thread and applied inside client.execute. There, a timing
 * stamp and the shared PresentationLedger can drop a cue before it enters CHARGES or BLASTS. The
 * end-of-tick handler expires those entries, stops their sounds and spawns particles. It also
 * clears all module state when field_1687 is null or its dimension key changes, and the same clear
 * runs on disconnect. The HUD callback, shake and firing all read the same two static collections.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.CinematicTimeline;
import dev.bigbang.PresentationLedger;
import dev.bigbang.PresentationTimeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1101;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_5819;

import org.joml.Vector3f;

public final class BigBangClient implements ClientModInitializer {
    /**
     * Timing carried by a packet: a dimension id (null when the packet sent none), an id handed to
     * the ledger, and a start tick, where a negative value means the tick at which the packet is
     * handled.
     */
    private record Stamp(class_2960 dimension, UUID id, long started) {
        /**
         * True only when field_1687 exists and either no dimension was sent or the sent id equals
         * the current dimension's id; otherwise both receivers drop the cue.
         */
        boolean matches(class_310 mc) {
            return mc.field_1687 != null && (dimension == null || dimension.equals(mc.field_1687.method_27983().method_29177()));
        }
    }

    // Packets without a timing stamp are treated as starting on arrival.
    private static Stamp stamp(class_2540 buf) {
        // A buffer with nothing left after the base fields gets a null dimension, a fresh random
        // id and started = -1.
        if (!buf.isReadable()) return new Stamp(null, UUID.randomUUID(), -1);
        // Otherwise the first value must be 1, and any other value throws on the network thread
        // before a task is queued; a dimension id, a UUID and a long follow.
        if (buf.method_10816() != 1) throw new IllegalArgumentException("Kamehameha presentation version");
        return new Stamp(buf.method_10810(), buf.method_10790(), buf.readLong());
    }

    /**
     * One charge per owner: start tick, duration in ticks, and the ChargeSound that is stopped
     * whenever the entry is removed.
     */
    public record Charge(long started, int duration, ChargeSound sound) {}

    /**
     * Both collections are changed inside client.execute tasks, in tick and in clear, and are read
     * by the HUD callback, shake, firing and the two sound classes.
     */
    public static final List<ClientBlast> BLASTS = new ArrayList<>();
    public static final Map<UUID, Charge> CHARGES = new HashMap<>();
    /**
     * Shared by both receivers; the last accept argument is 0 for a charge and 1 for a blast.
     */
    private static final PresentationLedger LEDGER = new PresentationLedger();
    /**
     * Dimension key seen on the previous tick; null after clear, so the next tick adopts the new
     * key without clearing a second time.
     */
    private static class_5321<class_1937> dimension;
    private static class_304 skipCinematic;

    @Override
    public void onInitializeClient() {
        CinematicAssetWarmup.initialize();
        WorldRenderEvents.START.register(PresentationBudget::begin);
        CinematicVisibility.initialize();
        GuiRelicCache.initialize();
        BlenderMesh.initialize();
        RefinedRelicMaterial.initialize();
        PrettyBlackHoleClient.initialize();
        PrettyBlackHoleOrbitRenderer.initialize();
        HakaiClient.initialize();
        DiscClient.initialize();
        DeathBeamClient.initialize();
        SpiritBombClient.initialize();
        DragonFistClient.initialize();
        FinalExplosionClient.initialize();
        SuperGhostClient.initialize();
        StardustBreakerClient.initialize();
        CelestialItemRenderer.initialize();
        TimeSkipClient.initialize();
        HellzoneGrenadeClient.initialize();
        PrecisionClient.initialize();
        PrecisionItemRenderer.initialize();
        SupernovaClient.initialize();
        ArcaneClient.initialize();
        ArcaneItemRenderer.initialize();
        KiClient.initialize();
        KiCombatClient.initialize();
        ShatteredEarthSky.initialize();
        ShatteredEarthAmbience.initialize();
        // Each callback stores the loaded shader into its renderer's static field whenever core
        // shaders are loaded.
        CoreShaderRegistrationCallback.EVENT.register(context -> context.register(BigBangMod.id("energy"), class_290.field_20887, shader -> EnergyRenderer.shader = shader));
        CoreShaderRegistrationCallback.EVENT.register(context -> context.register(BigBangMod.id("orbit"), class_290.field_1585, shader -> OrbitalRenderer.shader = shader));
        CoreShaderRegistrationCallback.EVENT.register(context -> context.register(BigBangMod.id("relic"), class_290.field_1590, shader -> FusionCoreRenderer.shader = shader));
        BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.FUSION_CORE, (stack, mode, matrices, consumers, light, overlay) -> FusionCoreRenderer.render(mode, matrices, consumers));
        // Presses are drained in tick with method_1436.
        skipCinematic = KeyBindingHelper.registerKeyBinding(new class_304("key.bigbang100x.skip", 86, "category.bigbang100x"));
        // Owner and duration are read first, then the optional stamp; all state changes wait for
        // the client thread.
        ClientPlayNetworking.registerGlobalReceiver(BigBangMod.CHARGE_PACKET, (client, handler, buf, sender) -> {
            UUID owner = buf.method_10790();
            int duration = buf.method_10816();
            Stamp timing = stamp(buf);
            client.execute(() -> {
                if (!timing.matches(client)) return;
                // A negative start means the packet had no stamp, so the current tick becomes the
                // start.
                long began = timing.started() < 0 ? client.field_1687.method_8510() : timing.started();
                // Drops cues more than 20 ticks past their duration (start 100, duration 60:
                // ignored once now passes 180); the stale test runs first, so stale cues never
                // reach the ledger.
                if (client.field_1687.method_8510() - began > duration + 20 || !LEDGER.accept(owner, timing.id(), began, 0)) return;
                // A new charge replaces the owner's previous one, and the old sound is stopped so
                // it does not keep playing alongside the new one.
                Charge prior = CHARGES.remove(owner);
                if (prior != null) client.method_1483().method_4870(prior.sound());
                ChargeSound sound = new ChargeSound(owner);
                CHARGES.put(owner, new Charge(began, duration, sound));
                CinematicController.charging(owner);
                // The sound starts only when recentServerCue(now, began, 4) holds; otherwise the
                // charge is still tracked, but silently.
                if (PresentationTimeline.recentServerCue(client.field_1687.method_8510(), began, 4)) client.method_1483().method_4873(sound);
            });
        });
        // The reads below must follow the sender's field order: owner, origin xyz, direction xyz,
        // range, radius, speed, hold, fade, then the stamp.
        ClientPlayNetworking.registerGlobalReceiver(BigBangMod.BLAST_PACKET, (client, handler, buf, sender) -> {
            UUID owner = buf.method_10790();
            class_243 origin = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            class_243 direction = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            double range = buf.readDouble(), radius = buf.readDouble(), speed = buf.readDouble();
            int hold = buf.method_10816(), fade = buf.method_10816();
            Stamp timing = stamp(buf);
            client.execute(() -> {
                if (!timing.matches(client)) return;
                long began = timing.started() < 0 ? client.field_1687.method_8510() : timing.started();
                // A blast is stale once more than ceil(range / speed) + hold + fade ticks have
                // passed since began; for example, range 120, speed 8, hold 20 and fade 10 give 15
                // + 30 = 45 ticks.
                if (client.field_1687.method_8510() - began > Math.ceil(range / speed) + hold + fade || !LEDGER.accept(owner, timing.id(), began, 1)) return;
                // Firing ends the owner's charge, so that entry and its sound are removed before
                // the blast is added.
                Charge old = CHARGES.remove(owner);
                if (old != null) client.method_1483().method_4870(old.sound());
                ClientBlast blast = new ClientBlast(owner, origin, direction, range, radius, speed, hold, fade, began);
                BLASTS.add(blast);
                CinematicController.fired(blast);
                if (PresentationTimeline.recentServerCue(client.field_1687.method_8510(), began, 4)) {
                    // The owner hears the fire sound through CinematicAudio; everyone else gets a
                    // positional sound at the origin with volume 4.
                    if (client.field_1724 != null && client.field_1724.method_5667().equals(owner)) CinematicAudio.play(BlastSounds.FIRE, 1f, 1f);
                    else client.method_1483().method_4873(new class_1109(BlastSounds.FIRE, class_3419.field_15248, 4f, 1f, class_5819.method_43047(), origin.field_1352, origin.field_1351, origin.field_1350));
                }
                // The beam sound starts even outside the cue window; BeamSound stops itself once
                // the blast leaves BLASTS.
                client.method_1483().method_4873(new BeamSound(blast));
            });
        });
        ClientTickEvents.END_CLIENT_TICK.register(BigBangClient::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear(client));
        WorldRenderEvents.LAST.register(EnergyRenderer::render);
        // Nothing is drawn without a player or field_1687, or while options field_1842 is set; the
        // orbital overlay draws before the local charge bar.
        HudRenderCallback.EVENT.register((context, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1690.field_1842) return;
            OrbitalRenderer.render(context, delta);
            Charge charge = CHARGES.get(mc.field_1724.method_5667());
            if (charge == null) return;
            // The partial-tick delta keeps the fill smooth; for example, started 100, now 130,
            // delta 0.5 and duration 61 give 30.5 / 61 = 0.5, so 70 of 140 pixels are filled.
            float progress = Math.min(1f, (mc.field_1687.method_8510() - charge.started() + delta) / charge.duration());
            // The 140 by 4 pixel bar is centred horizontally 42 pixels below the screen centre,
            // with the percentage text 10 pixels beneath it.
            int width = context.method_51421(), height = context.method_51443(), left = width / 2 - 70, top = height / 2 + 42;
            context.method_25294(left, top, left + 140, top + 4, 0xAA071624);
            context.method_25294(left, top, left + (int) (140 * progress), top + 4, 0xFF61E9FF);
            context.method_27534(mc.field_1772, class_2561.method_43469("hud.bigbang100x.charge", (int) (progress * 100)), width / 2, top + 10, 0xB4F7FF);
        });
    }

    /**
     * Disconnect reset; passing false selects clearTransition for the orbit renderer and the
     * non-dimension-change clear for SupernovaClient.
     */
    private static void clear(class_310 client) {
        clear(client, false);
    }

    /**
     * Resets each module that tick drives, plus this class's state.
     */
    private static void clear(class_310 client, boolean dimensionChange) {
        if (dimensionChange) PrettyBlackHoleOrbitRenderer.clearForDimensionChange();
        else PrettyBlackHoleOrbitRenderer.clearTransition();
        PrettyBlackHoleClient.clear(client);
        HakaiClient.clear(client);
        DiscClient.clear(client); DeathBeamClient.clear(client); SpiritBombClient.clear(client);
        DragonFistClient.clear(client); FinalExplosionClient.clear(client); SuperGhostClient.clear(client);
        StardustBreakerClient.clear(client); TimeSkipClient.clear(client); HellzoneGrenadeClient.clear(client);
        PrecisionClient.clear(client); SupernovaClient.clear(client, dimensionChange); ArcaneClient.clear(client);
        ShatteredEarthAmbience.clear(client);
        // Charge sounds are stopped here at once, rather than waiting for each one to notice on
        // its own tick that CHARGES is empty.
        for (Charge c : CHARGES.values()) client.method_1483().method_4870(c.sound());
        CHARGES.clear();
        BLASTS.clear();
        LEDGER.clear();
        // With dimension null, the next tick that has field_1687 adopts its key without clearing
        // again.
        dimension = null;
        CinematicController.clear();
        CinematicAudio.stop(client);
    }

    private static void tick(class_310 client) {
        // While field_1687 is null, the full dimension-change clear repeats every tick.
        if (client.field_1687 == null) { clear(client, true); return; }
        // Compares keys by reference; a change clears state, except for the first key seen after a
        // clear.
        if (dimension != client.field_1687.method_27983()) {
            boolean arrivedInVoid = client.field_1687.method_27983().method_29177().equals(BigBangMod.id("pretty_void"));
            if (dimension != null) clear(client, true);
            // These run after the clear so that the transfer state and the ambience are not wiped
            // by it.
            if (arrivedInVoid) { PrettyBlackHoleOrbitRenderer.transferred(); CinematicAudio.play(BlastSounds.PBH_VOID, 0.12f, 1f); }
            dimension = client.field_1687.method_27983();
        }
        long now = client.field_1687.method_8510();
        PrettyBlackHoleClient.tick(client);
        HakaiClient.tick(client);
        DiscClient.tick(client); DeathBeamClient.tick(client); SpiritBombClient.tick(client);
        DragonFistClient.tick(client); FinalExplosionClient.tick(client); SuperGhostClient.tick(client);
        StardustBreakerClient.tick(client); TimeSkipClient.tick(client); HellzoneGrenadeClient.tick(client);
        PrecisionClient.tick(client); SupernovaClient.tick(client); ArcaneClient.tick(client);
        ShatteredEarthAmbience.tick(client);
        // Every queued press is consumed, and each press skips both the black hole and the
        // cinematic.
        while (skipCinematic.method_1436()) { PrettyBlackHoleClient.skip(); CinematicController.skip(); }
        CinematicAudio.tick(client);
        BLASTS.removeIf(blast -> blast.age(now, 0f) > blast.life());
        CHARGES.entrySet().removeIf(entry -> {
            class_1657 player = client.field_1687.method_18470(entry.getKey());
            Charge c = entry.getValue();
            // A charge ends when the owner's entity is missing; when, after the first 5 ticks,
            // method_6115 is false or method_6030 is not the FUSION_CORE item; or when it is 20
            // ticks past its duration.
            boolean ended = player == null || (now - c.started() > 5 && (!player.method_6115() || !player.method_6030().method_31574(BigBangMod.FUSION_CORE))) || now - c.started() > c.duration() + 20;
            if (ended) client.method_1483().method_4870(c.sound());
            return ended;
        });
        if (client.field_1724 != null) {
            Charge local = CHARGES.get(client.field_1724.method_5667());
            // The local owner hears a spark every 18 ticks once 8 have passed; with start 100 and
            // duration 90 they fall at 118, 136 and so on, and at 136 the volume is 0.22 + 36 / 90
            // * 0.2 = 0.30, while the pitch wobbles 0.13 either side of 0.92.
            if (local != null && (now - local.started()) % 18 == 0 && now > local.started() + 8) CinematicAudio.play(BlastSounds.SPARK, 0.22f + (float) (now - local.started()) / local.duration() * 0.2f, 0.92f + (float) Math.sin(now * 0.7) * 0.13f);
        }
        // Quality 0 skips only the particles; expiry and audio above have already run.
        if (BigBangMod.CONFIG.visualQuality == 0) return;

        class_5819 random = client.field_1687.field_9229;
        for (var entry : CHARGES.entrySet()) {
            class_1657 p = client.field_1687.method_18470(entry.getKey());
            // Skips owners past the method_5858 limit from the local player, and skips everything
            // when there is no local player.
            if (p == null || client.field_1724 == null || client.field_1724.method_5858(p) > 9216) continue;
            float progress = Math.min(1f, (float) (now - entry.getValue().started()) / entry.getValue().duration());
            class_243 centre = p.method_33571().method_1019(p.method_5828(1f).method_1021(1.8));
            // Ring sparks grow from 2 to 6 per tick and the ring radius from 1.1 to 2.0 as
            // progress goes from 0 to 1.
            for (int spark = 0; spark < 2 + (int) (progress * 4); spark++) {
                double angle = random.method_43058() * Math.PI * 2.0, radius = 1.1 + progress * 0.9;
                class_243 position = p.method_19538().method_1031(Math.cos(angle) * radius, random.method_43058() * 2.3, Math.sin(angle) * radius);
                client.field_1687.method_8406(new class_2390(new Vector3f(1f, 0.78f, 0.12f), 0.4f + progress * 0.35f), position.field_1352, position.field_1351, position.field_1350, 0.0, 0.08 + progress * 0.08, 0.0);
            }
            // Between 2 and 5 particles spawn 2 to 4 units from centre and move back toward it at
            // 0.18 times their offset.
            for (int i = 0; i < 2 + (int) (progress * 3); i++) {
                class_243 offset = new class_243(random.method_43058() - 0.5, random.method_43058() - 0.5, random.method_43058() - 0.5).method_1029().method_1021(2.0 + random.method_43058() * 2.0), pos = centre.method_1019(offset), v = offset.method_1021(-0.18);
                client.field_1687.method_8406(class_2398.field_11207, pos.field_1352, pos.field_1351, pos.field_1350, v.field_1352, v.field_1351, v.field_1350);
            }
        }
        for (ClientBlast b : BLASTS) {
            float age = b.age(now, 0f);
            // Tip particles stop once travel and hold are over, so the fade phase has none.
            if (age > b.travelTicks() + b.hold) continue;
            class_243 tip = b.origin.method_1019(b.direction.method_1021(b.length(age)));
            for (int i = 0; i < 10; i++) {
                // Ten particles per tick on a sphere of the blast radius around the tip, drifting
                // along direction at 0.4 plus 0.07 of their outward offset.
                class_243 offset = new class_243(random.method_43059(), random.method_43059(), random.method_43059()).method_1029().method_1021(b.radius), pos = tip.method_1019(offset);
                client.field_1687.method_8406(class_2398.field_11207, pos.field_1352, pos.field_1351, pos.field_1350, b.direction.field_1352 * 0.4 + offset.field_1352 * 0.07, b.direction.field_1351 * 0.4 + offset.field_1351 * 0.07, b.direction.field_1350 * 0.4 + offset.field_1350 * 0.07);
            }
        }
    }

    /**
     * Starts from HakaiClient's shake. A local charge replaces that value with 0.18 * progress³
     * (0.0225 at half charge). Each blast can then raise the amplitude with a strength that falls
     * linearly to zero at distance 40 and is scaled by opacity, weighted 0.75 in a blast's first 8
     * ticks and 0.18 afterwards.
     */
    public static float shake(float delta) {
        class_310 mc = class_310.method_1551();
        if (!BigBangMod.CONFIG.cameraShake || mc.field_1724 == null || mc.field_1687 == null) return 0f;
        float amplitude = HakaiClient.shake(delta);
        Charge c = CHARGES.get(mc.field_1724.method_5667());
        if (c != null) amplitude = 0.18f * (float) Math.pow(Math.min(1f, (mc.field_1687.method_8510() - c.started() + delta) / c.duration()), 3.0);
        for (ClientBlast b : BLASTS) {
            double distance = mc.field_1724.method_33571().method_1022(b.origin);
            float age = b.age(mc.field_1687.method_8510(), delta), strength = (float) Math.max(0.0, 1.0 - distance / 40.0) * b.opacity(age);
            amplitude = Math.max(amplitude, strength * (age < 8 ? 0.75f : 0.18f));
        }
        return amplitude;
    }

    /**
     * True while any blast of that owner is still travelling or holding; fading blasts do not
     * count.
     */
    public static boolean firing(UUID owner) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return false;
        return BLASTS.stream().anyMatch(b -> b.owner.equals(owner) && b.age(mc.field_1687.method_8510(), 0f) < b.travelTicks() + b.hold);
    }

    /**
     * Tracks the owner's position each sound tick and stops when the owner's entity is gone or
     * CHARGES no longer holds the owner. For the local owner, field_18936 is set, the position is
     * zeroed and field_5440 is set to field_5478, so the position is never updated.
     */
    public static final class ChargeSound extends class_1101 {
        final UUID owner;
        ChargeSound(UUID owner) {
            super(BlastSounds.CHARGE, class_3419.field_15248, class_5819.method_43047());
            this.owner = owner;
            field_5442 = 0.9f;
            class_310 mc = class_310.method_1551();
            class_1657 p = mc.field_1687 == null ? null : mc.field_1687.method_18470(owner);
            if (p != null) { field_5439 = p.method_23317(); field_5450 = p.method_23320(); field_5449 = p.method_23321(); }
            if (mc.field_1724 != null && mc.field_1724.method_5667().equals(owner)) { field_18936 = true; field_5440 = class_1113.class_1114.field_5478; field_5449 = field_5450 = field_5439 = 0; }
        }

        @Override
        public void method_16896() {
            class_310 mc = class_310.method_1551();
            class_1657 p = mc.field_1687 == null ? null : mc.field_1687.method_18470(owner);
            if (p == null || !CHARGES.containsKey(owner)) {
                method_24876();
            } else if (!field_18936) { field_5439 = p.method_23317(); field_5450 = p.method_23320(); field_5449 = p.method_23321(); }
        }
    }

    /**
     * Each sound tick places the sound, for listeners other than the owner, on the beam point
     * nearest the listener, and sets the volume to base times opacity times CinematicTimeline's
     * gain. It stops once the blast has left BLASTS or the player or field_1687 is gone.
     */
    private static final class BeamSound extends class_1101 {
        final ClientBlast blast;
        BeamSound(ClientBlast blast) {
            super(BlastSounds.EARTH_BEAM, class_3419.field_15248, class_5819.method_43047());
            this.blast = blast; field_5446 = true; field_5451 = 0; field_5442 = 1.4f;
            field_5439 = blast.origin.field_1352; field_5450 = blast.origin.field_1351; field_5449 = blast.origin.field_1350;
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null && mc.field_1724.method_5667().equals(blast.owner)) {
                field_18936 = true;
                field_5440 = class_1113.class_1114.field_5478;
                field_5449 = field_5450 = field_5439 = 0;
                field_5442 = 0.72f;
            }
        }

        @Override
        public void method_16896() {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null || mc.field_1724 == null || !BLASTS.contains(blast)) { method_24876(); return; }
            float age = blast.age(mc.field_1687.method_8510(), 0f);
            // The orbital gain curve applies only to the owner's own sound, with the cutaway
            // option on and this blast as the active cinematic shot.
            boolean orbital = field_18936 && BigBangMod.CONFIG.orbitalCutaway && CinematicController.active() && CinematicController.shot() == blast;
            float cinematicGain = CinematicTimeline.earthAudioGain(age, orbital);
            class_243 rel = mc.field_1724.method_33571().method_1020(blast.origin);
            // The listener's offset is projected onto direction and clamped to [0, length(age)]; a
            // projection of 50 on a beam 30 long places the sound 30 along it, and a negative
            // projection places it at the origin.
            double t = Math.max(0, Math.min(blast.length(age), rel.method_1026(blast.direction))); class_243 nearest = blast.origin.method_1019(blast.direction.method_1021(t));
            if (!field_18936) { field_5439 = nearest.field_1352; field_5450 = nearest.field_1351; field_5449 = nearest.field_1350; }
            field_5442 = (field_18936 ? 0.78f : 1.4f) * blast.opacity(age) * cinematicGain;
        }
    }
}
