/*
 * Tracks each player's ki reserve and a small state machine: charging, transforming into a guard,
 * guarding and dashing. One-byte input packets drive it, and it advances once per server tick.
 * Per-player State lives in a UUID-keyed map. The input gate map is concurrent because it is
 * consulted where packets arrive, before the work is handed to the server. Damage and capture
 * hooks keep per-cast Contact records, so one cast's damage is measured against a budget fixed at
 * its first hit. Changes are pushed to nearby players as state and event packets, and only the
 * reserve survives saves and respawns.
 */
package dev.bigbang;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1304;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

public final class KiManager {
    /**
     * INPUT carries client actions, STATE carries the snapshot written by sync, and EVENT carries
     * the one-off effects written by event.
     */
    public static final class_2960 INPUT = BigBangMod.id("ki_input");
    public static final class_2960 STATE = BigBangMod.id("ki_state");
    public static final class_2960 EVENT = BigBangMod.id("ki_event");
    /**
     * Replaced by initialize and at each server start, so these defaults apply only until then.
     */
    public static KiConfig CONFIG = new KiConfig();
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<UUID, KiMath.InputGate> INPUT_GATE = new ConcurrentHashMap<>();
    /**
     * Fixed id for the speed modifier. It lets addSlow detect an existing copy and lets removeSlow
     * remove it without holding a reference.
     */
    private static final UUID SLOW = UUID.fromString("10c26441-df09-4b11-930e-e8fd24499940");
    private static boolean initialized;

    /**
     * Tick fields hold world time from the player's world. phaseStart marks when the current
     * charge, transform or guard began, and chargeLease is the tick after which an unrenewed
     * charge ends. The Ready fields are the first tick an action is allowed again, and dashUntil
     * ends the dodge window.
     */
    public static final class State {
        public float ki = 100.0F;
        public boolean charging;
        public boolean guard;
        public boolean transforming;
        public long phaseStart;
        public long guardStarted;
        /**
         * Starts far in the past so passive regeneration, which waits 80 ticks after damage, is
         * not held back for a new State.
         */
        public long lastDamage = -1000L;
        public long chargeLease;
        public long guardReady;
        public long dashReady;
        public long dashUntil;
        public long perfectReady;
        /**
         * Likewise lets the first input pass the 3-tick debounce.
         */
        public long lastInput = -100L;
        /**
         * Monotonic nanoseconds of the last state() lookup. tick uses it to drop entries of
         * offline players.
         */
        private long touched = System.nanoTime();
        public String dimension = "";
        public int armorPieces;
        /**
         * Insertion-ordered so putContact can evict the oldest cast first.
         */
        private final LinkedHashMap<UUID, Contact> contacts = new LinkedHashMap<>();
    }

    /**
     * Per-cast record. armor and guarded are snapshots from when the cast was first seen. budget
     * stays -1 until the first hit computes it, used sums damage already let through, and expiry
     * is the world tick after which tick discards the record.
     */
    private static final class Contact {
        float budget = -1.0F;
        float used;
        long expiry;
        boolean rejectedCapture;
        final int armor;
        final boolean guarded;
        Contact(int armor, boolean guarded, long expiry) {
            this.armor = armor; this.guarded = guarded; this.expiry = expiry;
        }
    }

    /**
     * Creates the State lazily with a full reserve and the current dimension, so the first tick
     * sees no dimension change. Every call refreshes touched.
     */
    public static State state(class_3222 player) {
        State state = STATES.computeIfAbsent(player.method_5667(), id -> {
            State created = new State();
            created.ki = CONFIG.maxKi;
            created.dimension = player.method_37908().method_27983().method_29177().toString();
            return created;
        });
        state.touched = System.nanoTime();
        return state;
    }

    /**
     * Checks the four listed slots, so the result is 0 to 4.
     */
    public static int armorPieces(class_3222 player) {
        int count = 0;
        for (class_1304 slot : List.of(class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166)) {
            if (KiItems.isArmor(player.method_6118(slot).method_7909())) {
                count++;
            }
        }
        return count;
    }

    public static boolean isGuarding(class_3222 player) {
        State state = state(player);
        // A guard with an empty reserve does not count, so guarding stops mattering as soon as ki
        // hits 0, even before breakGuard runs.
        return player.method_5805() && !player.method_7325() && state.guard && state.ki > 0.0F;
    }

    public static boolean isCharging(class_3222 player) { return state(player).charging; }

    /**
     * True for 6 ticks after a dash, because dash sets dashUntil to now + 6.
     */
    public static boolean isDodging(class_3222 player) {
        return player.method_5805() && !player.method_7325()
            && player.method_51469().method_8510() < state(player).dashUntil;
    }

    public static boolean isProtected(class_3222 player) {
        return player.method_5805() && !player.method_7325() && (armorPieces(player) > 0 || isGuarding(player));
    }

    /**
     * Snapshots the player's protection for a cast before it hits. A later hit from that cast then
     * uses this armor count or guard even if the player has since lost them. An existing record is
     * never overwritten, and each record lasts 1200 ticks.
     */
    public static void rememberDefense(class_3222 player, UUID castId) {
        if (castId == null || !isProtected(player)) {
            return;
        }
        State state = state(player);
        if (!state.contacts.containsKey(castId)) {
            putContact(state, castId, new Contact(armorPieces(player), isGuarding(player),
                player.method_51469().method_8510() + 1_200L));
        }
    }

    /**
     * A second call does nothing. It wires the input receiver and the tick, join, respawn,
     * disconnect and server lifecycle hooks.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        CONFIG = KiConfig.load();
        ServerPlayNetworking.registerGlobalReceiver(INPUT, (server, player, handler, buffer, response) -> {
            // Only a packet of exactly one byte holding an action from 0 to 4 is accepted.
            // Anything else is dropped without a reply.
            if (buffer.readableBytes() != 1) {
                return;
            }
            int action = buffer.readUnsignedByte();
            if (action > 4) {
                return;
            }
            // The rate gate runs before the handoff, so rejected packets never reach the server
            // thread. Accepted actions are applied on the server through execute.
            if (!INPUT_GATE.computeIfAbsent(player.method_5667(), id -> new KiMath.InputGate(System.nanoTime()))
                    .allow(System.nanoTime())) {
                return;
            }
            server.execute(() -> input(player, action));
        });
        ServerTickEvents.END_SERVER_TICK.register(KiManager::tick);
        // Clears any leftover stance or slow modifier on join and sends an initial snapshot.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            cancelControls(handler.field_14140);
            sync(handler.field_14140);
        });
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> copyPersistent(oldPlayer, newPlayer));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            cancelControls(handler.field_14140);
            INPUT_GATE.remove(handler.field_14140.method_5667());
        });
        // States are wiped and the config is reread at each server start, so edits to the file
        // take effect on restart.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> { STATES.clear();
            CONFIG = KiConfig.load();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
    }

    /**
     * Actions: 0 starts or keeps a charge, and 1 releases it. 2 starts a transform, or cancels an
     * active transform or guard. 3 dashes, and 4 tries a perfect guard.
     */
    public static void input(class_3222 player, int action) {
        // Ignores calls for a player object that is not the instance the server currently holds
        // for this UUID.
        if (player.method_5682() == null || player.method_5682().method_3760().method_14602(player.method_5667()) != player) {
            return;
        }
        State state = state(player);
        long now = player.method_51469().method_8510();
        // Release is handled before the alive, frozen and access checks, so a charge can be
        // dropped even in those states.
        if (action == 1) {
            if (state.charging) {
                state.charging = false;
                event(player, 1, class_243.field_1353);
            }
            if (!state.transforming) {
                removeSlow(player);
            }
            sync(player);
            return;
        }
        if (action == 2 && (state.guard || state.transforming)) {
            // Cancel shares the 3-tick debounce. It also starts the guard cooldown, so a guard
            // cannot be raised again at once.
            if (now - state.lastInput < 3) {
                return;
            }
            state.lastInput = now;
            cancelControls(player);
            state.guardReady = now + CONFIG.guardCooldownTicks;
            event(player, 4, class_243.field_1353);
            sync(player);
            return;
        }
        if (!player.method_5805() || player.method_7325() || player.method_31481()
                || LegendaryAbilities.frozen(player)
                || !PrecisionSupport.accessible(player.method_51469(), player.method_24515())) {
            return;
        }
        // A repeated action 0 during a charge only pushes the lease to 30 ticks ahead, bypassing
        // the debounce. If no repeat arrives, tick ends the charge.
        if (action == 0 && state.charging) {
            state.chargeLease = now + 30L;
            return;
        }
        // Any other action within 3 ticks of the last accepted one is dropped.
        if (now - state.lastInput < 3) {
            return;
        }
        state.lastInput = now;
        if (action == 0) {
            // Refused while any stance is active, while another defense is busy, or while
            // field_6235 is positive, which tick also treats as recent damage.
            if (state.guard || state.transforming || LegendaryAbilities.defenseBusy(player) || player.field_6235 > 0) {
                return;
            }
            state.charging = true;
            state.phaseStart = now;
            state.chargeLease = now + 30L;
            event(player, 0, class_243.field_1353);
        } else if (action == 2) {
            // Needs one ki above the cost so the guard does not start empty. With the default cost
            // of 10, the reserve must be at least 11, and guardReady lands 40 + 20 = 60 ticks
            // ahead.
            if (now < state.guardReady || state.ki < CONFIG.transformCost + 1.0F
                    || LegendaryAbilities.defenseBusy(player)) {
                return;
            }
            state.charging = false;
            state.transforming = true;
            state.phaseStart = now;
            state.ki -= CONFIG.transformCost;
            state.guardReady = now + CONFIG.transformTicks + CONFIG.guardCooldownTicks;
            event(player, 2, class_243.field_1353);
        } else if (action == 3) {
            dash(player, state, now);
        } else if (action == 4) {
            // Costs 3 ki. Resetting guardStarted reopens the 6-tick perfect window that
            // onAbilityHit checks, and perfectReady limits this to once per 20 ticks.
            if (!isGuarding(player) || now < state.perfectReady || state.ki < 3.0F) {
                return;
            }
            state.ki -= 3.0F;
            state.guardStarted = now;
            state.perfectReady = now + 20L;
            event(player, 6, class_243.field_1353);
        }
        sync(player);
    }

    /**
     * Probes forward along the facing yaw, with pitch ignored, in 0.25 steps up to 5.0. It stops
     * at the first blocked spot and moves the player to the last clear one. Ki and cooldowns are
     * charged only when that spot is far enough from the start.
     */
    private static void dash(class_3222 player, State state, long now) {
        if (now < state.dashReady || state.ki < CONFIG.dashCost || state.transforming
                || LegendaryAbilities.defenseBusy(player)
                || player.method_5765()) {
            return;
        }
        class_243 direction = class_243.method_1030(0.0F, player.method_36454()).method_1029();
        class_243 start = player.method_19538();
        class_243 safe = start;
        // Step forward until the next position would leave accessible, in-border, collision-free space.
        for (double distance = 0.25; distance <= 5.0; distance += 0.25) {
            class_243 candidate = start.method_1019(direction.method_1021(distance));
            class_238 box = player.method_5829().method_997(candidate.method_1020(start));
            if (!PrecisionSupport.accessible(player.method_51469(), class_2338.method_49638(candidate))
                    || !player.method_51469().method_8621().method_11966(box)
                    || !player.method_51469().method_8587(player, box)) {
                break;
            }
            safe = candidate;
        }
        if (start.method_1025(safe) < 0.25) {
            return;
        }
        // The 6-tick window matches isDodging and the zero-damage return in onAbilityHit.
        state.ki -= CONFIG.dashCost;
        state.dashReady = now + CONFIG.dashCooldownTicks;
        state.dashUntil = now + 6L;
        state.charging = false;
        removeSlow(player);
        event(player, 8, direction);
        player.field_13987.method_14363(safe.field_1352, safe.field_1351, safe.field_1350, player.method_36454(), player.method_36455());
        player.field_6017 = 0.0F;
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
    }

    public static void tick(MinecraftServer server) {
        // Every 200 ticks, drops states of players who are offline and whose State was last looked
        // up more than 30 seconds ago (30,000,000,000 ns).
        if (server.method_3780() % 200 == 0) {
            Set<UUID> online = new HashSet<>();
            for (class_3222 player : server.method_3760().method_14571()) {
                online.add(player.method_5667());
            }
            long monotonic = System.nanoTime();
            STATES.entrySet().removeIf(entry -> !online.contains(entry.getKey())
                && monotonic - entry.getValue().touched > 30_000_000_000L);
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            State state = state(player);
            long now = player.method_51469().method_8510();
            String dimension = player.method_37908().method_27983().method_29177().toString();
            // A dimension change cancels stances and forgets contacts. Setting lastDamage also
            // holds off passive regeneration for 80 ticks.
            if (!dimension.equals(state.dimension)) {
                cancelControls(player);
                state.dimension = dimension;
                state.contacts.clear();
                state.lastDamage = now;
            }
            // Dead or spectating players have their stances cleared. One cancel event is sent if
            // anything was active, and the regular 4-tick sync continues.
            if (!player.method_5805() || player.method_7325()) {
                boolean active = state.charging || state.guard || state.transforming;
                cancelControls(player);
                state.contacts.clear();
                if (active) {
                    event(player, 4, class_243.field_1353);
                }
                if (active || now % 4 == 0) {
                    sync(player);
                }
                continue;
            }
            state.armorPieces = armorPieces(player);
            // Keeps ki between 0 and maxKi whatever earlier code wrote.
            state.ki = (float) KiMath.clamp(state.ki, 0.0D, CONFIG.maxKi);
            if (player.field_6235 > 0) {
                state.lastDamage = now;
            }
            // A charge ends when the lease lapses (no action 0 for over 30 ticks), on damage, or
            // when the player is frozen or busy.
            if (state.charging && (now > state.chargeLease || player.field_6235 > 0
                    || LegendaryAbilities.frozen(player) || LegendaryAbilities.defenseBusy(player))) {
                state.charging = false;
                event(player, 1, class_243.field_1353);
            }
            if (state.transforming && LegendaryAbilities.frozen(player)) {
                state.transforming = false;
                event(player, 4, class_243.field_1353);
            }
            // After transformTicks (40 by default) the transform becomes a guard. guardStarted is
            // set here, so the first 6 ticks of a fresh guard count as perfect.
            if (state.transforming && now - state.phaseStart >= CONFIG.transformTicks) {
                state.transforming = false;
                state.guard = true;
                state.guardStarted = now;
                state.phaseStart = now;
                event(player, 3, class_243.field_1353);
                sync(player);
            }
            // Only one change applies per tick: guard drain, charge gain after the warmup, or
            // passive regen when idle and 80 ticks past damage. At defaults, a full 100 ki guard
            // lasts about 1667 ticks (100 / 0.06). A charge refills 100 in 80 ticks after a
            // 12-tick warmup, and passive regen takes about 1333 ticks.
            if (state.guard) {
                state.ki = Math.max(0.0F, state.ki - CONFIG.guardDrainPerTick);
                // A reserve under 0.001 also counts as empty.
                if (state.ki <= 0.001) {
                    breakGuard(player, state, now);
                }
            } else if (state.charging && now - state.phaseStart >= CONFIG.chargeWarmupTicks) {
                state.ki = Math.min(CONFIG.maxKi, state.ki + CONFIG.chargePerTick);
            } else if (!state.transforming && !state.charging && now - state.lastDamage >= 80) {
                state.ki = Math.min(CONFIG.maxKi, state.ki + CONFIG.passivePerTick);
            }
            // Slow applies while charging or transforming and is removed otherwise. Both calls can
            // repeat each tick without stacking.
            if (!state.charging && !state.transforming) {
                removeSlow(player);
            } else {
                addSlow(player);
            }
            // Drops contacts past their expiry, 1200 ticks after they were created.
            state.contacts.entrySet().removeIf(entry -> entry.getValue().expiry < now);
            if (now % 4 == 0) {
                sync(player);
            }
        }
    }

    /**
     * Uses the hit's own damage as the budget basis.
     */
    public static float onAbilityHit(class_3222 victim, UUID castId, float raw) {
        return onAbilityHit(victim, castId, raw, raw);
    }

    /**
     * Returns the damage to apply for one hit from a cast. Non-positive or non-finite values, or a
     * null cast, give 0 with no state change. Otherwise the hit interrupts charging and
     * transforming, and a broken transform starts the guard cooldown.
     */
    public static float onAbilityHit(class_3222 victim, UUID castId, float raw, float rawBudget) {
        if (raw <= 0.0F || !Float.isFinite(raw) || rawBudget <= 0.0F || !Float.isFinite(rawBudget) || castId == null) {
            return 0.0F;
        }
        State state = state(victim);
        long now = victim.method_51469().method_8510();
        state.lastDamage = now;
        if (state.charging) {
            state.charging = false;
            removeSlow(victim);
            event(victim, 1, class_243.field_1353);
        }
        if (state.transforming) {
            state.transforming = false;
            state.guardReady = now + CONFIG.guardCooldownTicks;
            removeSlow(victim);
            event(victim, 4, class_243.field_1353);
        }
        Contact contact = state.contacts.get(castId);
        if (contact == null) {
            contact = new Contact(armorPieces(victim), isGuarding(victim), now + 1_200L);
            putContact(state, castId, contact);
        }
        // Computed once per cast. It uses the higher of the snapshot and current armor counts, and
        // counts as guarded if either the snapshot or the present state is guarding.
        if (contact.budget < 0.0F) {
            contact.budget = KiMath.armorBudget(rawBudget, Math.max(contact.armor, armorPieces(victim)),
                contact.guarded || isGuarding(victim));
        }
        // KiMath.contact limits this hit using the budget and what the cast has already dealt.
        float damage = KiMath.contact(raw, rawBudget, contact.budget, contact.used);
        // A dodged hit returns 0 before used grows, so it does not count against the budget. The
        // interrupts and contact record above still apply.
        if (now < state.dashUntil) {
            return 0.0F;
        }
        contact.used += damage;
        if (isGuarding(victim) && damage > 0.0F) {
            // Perfect when the hit lands within 6 ticks of guardStarted, which is set when the
            // guard starts or by action 4.
            boolean perfect = now - state.guardStarted < 6;
            KiMath.Absorption result = KiMath.absorb(damage, state.ki, perfect);
            state.ki = Math.max(0.0F, state.ki - result.kiSpent());
            damage = result.damage();
            event(victim, perfect ? 6 : 5, class_243.field_1353);
            if (result.broken()) {
                breakGuard(victim, state, now);
            }
        }
        sync(victim);
        return damage;
    }

    /**
     * Returns true when a capture by this cast is refused. Worn mod armor refuses it for free.
     * Otherwise only an active guard refuses it, at captureCost ki, which may break the guard. A
     * cast refused once stays refused at no further cost while its contact lasts.
     */
    public static boolean blockCapture(class_3222 victim, UUID castId) {
        if (castId == null) {
            return false;
        }
        State state = state(victim);
        long now = victim.method_51469().method_8510();
        Contact contact = state.contacts.get(castId);
        if (contact != null && contact.rejectedCapture) {
            return true;
        }
        if (armorPieces(victim) > 0) {
            if (contact == null) {
                contact = new Contact(armorPieces(victim), isGuarding(victim), now + 1_200L);
                putContact(state, castId, contact);
            }
            contact.rejectedCapture = true;
            event(victim, 9, class_243.field_1353);
            return true;
        }
        if (!isGuarding(victim)) {
            return false;
        }
        if (contact == null) {
            contact = new Contact(armorPieces(victim), true, now + 1_200L);
            putContact(state, castId, contact);
        }
        contact.rejectedCapture = true;
        state.lastDamage = now;
        state.ki = Math.max(0.0F, state.ki - CONFIG.captureCost);
        event(victim, 9, class_243.field_1353);
        if (state.ki <= 0.001) {
            breakGuard(victim, state, now);
        }
        sync(victim);
        return true;
    }

    /**
     * Every caller first checks that the id is absent, so eviction never removes the entry being
     * added.
     */
    private static void putContact(State state, UUID id, Contact contact) {
        // Evict the oldest contact once the cap is reached.
        if (state.contacts.size() >= 256) {
            state.contacts.remove(state.contacts.keySet().iterator().next());
        }
        state.contacts.put(id, contact);
    }

    /**
     * Empties the reserve and locks the guard out for a fixed 40 ticks, apart from
     * guardCooldownTicks.
     */
    private static void breakGuard(class_3222 player, State state, long now) {
        state.guard = false;
        state.transforming = false;
        state.ki = 0.0F;
        state.guardReady = now + 40L;
        state.phaseStart = now;
        event(player, 7, class_243.field_1353);
        sync(player);
    }

    /**
     * Clears stances, the charge lease and the dodge window, leaving ki and cooldowns untouched.
     */
    public static void cancelControls(class_3222 player) {
        State state = state(player);
        state.charging = false;
        state.guard = false;
        state.transforming = false;
        state.dashUntil = 0L;
        state.chargeLease = 0L;
        removeSlow(player);
    }

    public static void clear() { STATES.clear(); INPUT_GATE.clear(); }

    private static void addSlow(class_3222 player) {
        class_1324 speed = player.method_5996(class_5134.field_23719);
        // Checks for the SLOW id first so repeated ticks add the modifier only once.
        if (speed != null && speed.method_6199(SLOW) == null) {
            speed.method_26835(new class_1322(SLOW, "Ki charge stance",
                -0.55, class_1322.class_1323.field_6331));
        }
    }

    private static void removeSlow(class_3222 player) {
        class_1324 speed = player.method_5996(class_5134.field_23719);
        if (speed != null) {
            speed.method_6200(SLOW);
        }
    }

    /**
     * Restores only the reserve, and only from data with Schema 1 or lower. The reserve is clamped
     * to the current maxKi and stances are cleared. lastDamage is set to now, so passive regen
     * waits 80 ticks after loading.
     */
    public static void readNbt(class_3222 player, class_2487 root) {
        if (!root.method_10573("DragonBlockZKi", 10)) {
            return;
        }
        class_2487 data = root.method_10562("DragonBlockZKi");
        if (data.method_10573("Reserve", 99) && data.method_10550("Schema") <= 1) {
            State state = state(player);
            state.ki = (float) KiMath.clamp(data.method_10583("Reserve"), 0.0D, CONFIG.maxKi);
            state.lastDamage = player.method_51469().method_8510();
            cancelControls(player);
            state.contacts.clear();
        }
    }

    /**
     * Stores schema 1 and the clamped reserve, the only value readNbt restores.
     */
    public static void writeNbt(class_3222 player, class_2487 root) {
        class_2487 data = new class_2487();
        data.method_10569("Schema", 1);
        data.method_10548("Reserve", (float) KiMath.clamp(state(player).ki, 0.0D, CONFIG.maxKi));
        root.method_10566("DragonBlockZKi", data);
    }

    /**
     * Moves only the reserve to the new player object, and cancels the old object's stances. The
     * new State replaces any existing one. Its lastDamage at now delays regen, and its preset
     * dimension means tick sees no change.
     */
    public static void copyPersistent(class_3222 from, class_3222 to) {
        State old = state(from);
        float reserve = old.ki;
        cancelControls(from);
        State created = new State();
        created.ki = (float) KiMath.clamp(reserve, 0.0D, CONFIG.maxKi);
        created.lastDamage = to.method_51469().method_8510();
        created.dimension = to.method_37908().method_27983().method_29177().toString();
        STATES.put(to.method_5667(), created);
        cancelControls(to);
    }

    /**
     * Sends a snapshot to the subject and to players in its world within 96 units, comparing
     * against 96 squared. The fields are UUID, entity id, ki, maxKi, armor count and a flag byte.
     * They are followed by elapsed phase ticks capped at 10000, then remaining dash and guard
     * cooldowns floored at 0.
     */
    public static void sync(class_3222 subject) {
        State state = state(subject);
        long now = subject.method_51469().method_8510();
        for (class_3222 viewer : subject.method_51469().method_18456()) {
            if (viewer != subject && viewer.method_5858(subject) > 96.0D * 96.0D) {
                continue;
            }
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10797(subject.method_5667());
            buffer.method_10804(subject.method_5628());
            buffer.writeFloat(state.ki);
            buffer.writeFloat(CONFIG.maxKi);
            buffer.writeByte(armorPieces(subject));
            // Flags are 1 charging, 2 guard, 4 transforming and 8 below full. For example, a
            // guarding player at 50 of 100 sends 10.
            buffer.writeByte((state.charging ? 1 : 0) | (state.guard ? 2 : 0)
                | (state.transforming ? 4 : 0) | (state.ki < CONFIG.maxKi ? 8 : 0));
            buffer.method_10804((int) Math.min(10_000L, Math.max(0L, now - state.phaseStart)));
            buffer.method_10804((int) Math.max(0L, state.dashReady - now));
            buffer.method_10804((int) Math.max(0L, state.guardReady - now));
            ServerPlayNetworking.send(viewer, STATE, buffer);
        }
    }

    /**
     * Uses the same audience rule as sync. It sends entity id, kind, the subject's position and a
     * direction. Only the dash (kind 8) passes a real direction; every other kind passes
     * class_243.field_1353.
     */
    public static void event(class_3222 subject, int kind, class_243 direction) {
        class_243 position = subject.method_19538();
        for (class_3222 viewer : subject.method_51469().method_18456()) {
            if (viewer != subject && viewer.method_5858(subject) > 96.0D * 96.0D) {
                continue;
            }
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(subject.method_5628());
            buffer.writeByte(kind);
            buffer.writeDouble(position.field_1352);
            buffer.writeDouble(position.field_1351);
            buffer.writeDouble(position.field_1350);
            buffer.writeDouble(direction.field_1352);
            buffer.writeDouble(direction.field_1351);
            buffer.writeDouble(direction.field_1350);
            ServerPlayNetworking.send(viewer, EVENT, buffer);
        }
    }
}
