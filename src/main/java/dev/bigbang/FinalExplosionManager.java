/*
 * Runs the server side of a final explosion. cast checks the player, registers a Cast in ACTIVE
 * and sends START. tick advances every cast each server tick: it pins the player at the anchor,
 * damages entities inside the growing front from FinalExplosionMath, and removes blocks through a
 * FinalExplosionTerrain cursor under a block budget split across all jobs. A cast whose time runs
 * out releases its player and sends END, then moves to TERRAIN if blocks remain. ACTIVE and
 * TERRAIN are plain static collections shared by every call.
 */
package dev.bigbang;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Server-side state of running final explosion casts and their terrain work. */
public final class FinalExplosionManager {
    public static final class_2960 START = BigBangMod.id("final_explosion_start");
    public static final class_2960 END = BigBangMod.id("final_explosion_end");
    /**
     * Keyed by the caster's UUID. Insertion order fixes the tick order, so earlier casts are
     * offered their budget share first.
     */
    private static final Map<UUID, Cast> ACTIVE = new LinkedHashMap<>();
    /**
     * Casts past END that still have blocks to remove. They no longer hold the player.
     */
    private static final List<Cast> TERRAIN = new ArrayList<>();

    public static int activeCount() { return ACTIVE.size(); }
    /**
     * Counts both lists because tick splits one block budget across every job.
     */
    public static int jobs() { return ACTIVE.size() + TERRAIN.size(); }
    public static boolean casting(UUID id) { return ACTIVE.containsKey(id); }
    /**
     * True only for an entity whose world has field_9236 false and whose UUID has an active cast.
     */
    public static boolean frozen(class_1297 e) { return !e.method_37908().field_9236 && casting(e.method_5667()); }
    /**
     * Falls back to the entity's own position when no cast exists, so callers need no null check.
     */
    public static class_243 anchor(class_1297 e) { Cast c = ACTIVE.get(e.method_5667()); return c == null ? e.method_19538() : c.anchor; }

    /**
     * Returns false with no side effects when any precondition fails; the busy message is shown
     * only for the concurrency limit. The Cast is built before method_5875(true) runs, so it
     * captures the value method_5740 returned beforehand, and end restores that value.
     */
    public static boolean cast(class_3222 p) {
        if (!p.method_5805() || p.method_7325() || LegendaryAbilities.busy(p)
                || p.method_7357().method_7904(BigBangMod.FINAL_EXPLOSION)) return false;
        // The limit counts LegendaryAbilities.activeCount, not only the casts held here.
        if (LegendaryAbilities.activeCount() >= BigBangMod.CONFIG.maxConcurrentBlasts) {
            p.method_7353(class_2561.method_43471("message.bigbang100x.busy"), true);
            return false;
        }
        Cast c = new Cast(p);
        ACTIVE.put(p.method_5667(), c);
        p.method_5848();
        p.method_18799(class_243.field_1353);
        p.method_5875(true);
        // The cooldown starts at cast time, so a cast aborted later still leaves the full cooldown
        // in place.
        p.method_7357().method_7906(BigBangMod.FINAL_EXPLOSION, BigBangMod.CONFIG.finalExplosionCooldownTicks);
        c.sync();
        return true;
    }

    /**
     * Ends every active cast as incomplete, which sends END and skips the completion penalty.
     * Pending terrain jobs are dropped and make no further block changes.
     */
    public static void clear() {
        for (Cast c : ACTIVE.values()) c.end(false);
        ACTIVE.clear();
        TERRAIN.clear();
    }

    /**
     * With a zero budget every share is 0 and Cast.terrain returns at once, so this overload pins
     * players and deals damage but removes no blocks.
     */
    public static void tick(MinecraftServer server) { tick(server, 0); }

    public static void tick(MinecraftServer server, int budget) {
        // left counts jobs not yet given a share; remaining is the unspent part of the budget.
        int left = jobs(), remaining = Math.max(0, budget);
        for (Iterator<Cast> it = ACTIVE.values().iterator(); it.hasNext();) {
            Cast c = it.next();
            // Splits what remains evenly over this job and the later ones. Example: budget 100
            // with 3 jobs gives 33 here; if this cast uses 20, the next gets 80 / 2 = 40. A cast
            // still charging takes a share but spends none of it, so that part passes to later
            // jobs.
            int share = left-- == 0 ? 0 : remaining / (left + 1);
            // The cast is aborted, with no completion effects, when its player is dead, removed, a
            // spectator, in another world, or no longer the object the player list holds for that
            // UUID.
            if (!c.player.method_5805() || c.player.method_31481() || c.player.method_7325()
                    || c.player.method_37908() != c.world
                    || server.method_3760().method_14602(c.player.method_5667()) != c.player) {
                c.end(false);
                it.remove();
                continue;
            }
            // Age is taken from world time rather than counted, so it still matches elapsed world
            // time if the server skips ticks.
            c.age = (int) (c.world.method_8510() - c.started);
            // These are applied again on every tick, so a change made elsewhere between ticks is
            // undone.
            c.player.method_5875(true);
            c.player.method_18799(class_243.field_1353);
            c.player.field_6037 = true;
            c.player.field_6017 = 0;
            // Teleports back only after the player has drifted more than 0.01 blocks (squared
            // distance 0.0001), and restores the stored yaw and pitch.
            if (c.player.method_19538().method_1025(c.anchor) > 0.0001)
                c.player.field_13987.method_14363(c.anchor.field_1352, c.anchor.field_1351, c.anchor.field_1350, c.yaw, c.pitch);
            // Damage and block removal run on every tick from age CHARGE onward, until the cast
            // ends.
            if (c.age >= FinalExplosionMath.CHARGE) {
                c.hurt();
                remaining -= c.terrain(share);
            }
            // A finished cast releases its player. If blocks remain and terrain destruction is on,
            // it joins TERRAIN before the loop below, so it also gets a share on this same tick.
            if (c.age >= FinalExplosionMath.END) {
                c.end(true);
                it.remove();
                if (!c.exhausted && BigBangMod.CONFIG.destroyTerrain) TERRAIN.add(c);
            }
        }
        // Once left reaches 0, the current terrain job receives all of remaining.
        for (Iterator<Cast> it = TERRAIN.iterator(); it.hasNext();) {
            Cast c = it.next();
            int share = left > 0 ? remaining / left-- : remaining;
            remaining -= c.terrain(share);
            // A terrain job is dropped when its cursor is exhausted, when terrain destruction is
            // switched off, or on its 1201st tail tick.
            if (c.exhausted || !BigBangMod.CONFIG.destroyTerrain || ++c.tailTicks > 1200) it.remove();
        }
    }

    /**
     * Holds one cast's setup, captured when it starts, and its changing progress: age, counters,
     * the set of hit entities and the terrain cursor.
     */
    static final class Cast {
        /**
         * A fresh random id, separate from the player's UUID, that names this cast in packets and
         * damage calls.
         */
        final UUID id = UUID.randomUUID();
        final class_3222 player;
        final class_3218 world;
        /**
         * anchor is the player's position at cast time. centre is 1.1 blocks above it and is the
         * origin for damage and knockback.
         */
        final class_243 anchor, centre;
        /**
         * Origin of every terrain offset: the block below the player's feet position.
         */
        final class_2338 base;
        final long started;
        /**
         * The value method_5740 returned before cast set the flag; end passes it back to
         * method_5875.
         */
        final boolean gravity;
        final float yaw, pitch;
        final double radius;
        final float damage;
        final FinalExplosionTerrain.Cursor terrain;
        /**
         * UUIDs of entities already damaged, so each entity is hit at most once per cast.
         */
        final Set<UUID> hit = new HashSet<>();
        /**
         * removed counts blocks changed; scanned counts offsets taken from the cursor.
         */
        int age, removed, scanned;
        int tailTicks;
        boolean exhausted;

        Cast(class_3222 p) {
            player = p;
            world = p.method_51469();
            anchor = p.method_19538();
            centre = anchor.method_1031(0, 1.1, 0);
            base = p.method_24515().method_10074();
            started = world.method_8510();
            gravity = p.method_5740();
            yaw = p.method_36454();
            pitch = p.method_36455();
            radius = BigBangMod.CONFIG.finalExplosionRadius;
            damage = BigBangMod.CONFIG.finalExplosionDamage;
            // The cursor radius is the configured radius rounded up, and the cursor clamps it to
            // 1..48.
            terrain = new FinalExplosionTerrain.Cursor((int) Math.ceil(radius));
        }

        /**
         * Picks up to 16 solid blocks near the anchor, then sends START to nearby players in this
         * world. The write order below is the packet format, so any reader must read the fields in
         * the same order.
         */
        void sync() {
            List<class_2338> fragments = new ArrayList<>();
            List<Integer> states = new ArrayList<>();
            if (BigBangMod.CONFIG.destroyTerrain) {
                // Samples 24 points on a spiral with an angle step of 2.399963. The distance grows
                // with the square root of the index, which spreads the points evenly over the
                // disc. With radius 10, point 0 lies 2 + sqrt(0.5/24) * 7 ≈ 3.0 blocks out and
                // point 23 lies about 8.9 blocks out.
                for (int i = 0; i < 24 && fragments.size() < 16; i++) {
                    double a = i * 2.399963, r = 2 + Math.sqrt((i + 0.5) / 24) * Math.max(0, radius - 3);
                    class_2338 top = class_2338.method_49638(anchor.method_1031(Math.cos(a) * r, 2, Math.sin(a) * r));
                    // Scans down from 2 blocks above the anchor, 6 blocks at most. The first block
                    // that passes every check is recorded and ends the column.
                    for (int down = 0; down < 6; down++) {
                        class_2338 pos = top.method_10087(down);
                        // An unloaded position or one outside the border ends the column with no
                        // fragment.
                        if (!world.method_22340(pos) || !world.method_8621().method_11952(pos)) break;
                        class_2680 state = world.method_8320(pos);
                        // Empty blocks and blocks with an empty collision shape are passed over,
                        // so the scan reaches the block beneath them.
                        if (state.method_26215() || state.method_26220(world, pos).method_1110()) continue;
                        // Uses the same exclusions as block removal: block entities, the PROTECTED
                        // tag, the server's protection check for this player, and negative
                        // hardness unless destroyUnbreakable is set.
                        if (state.method_31709() || state.method_26164(BigBangMod.PROTECTED)
                                || world.method_8503().method_3785(world, pos, player)
                                || (!BigBangMod.CONFIG.destroyUnbreakable && state.method_26214(world, pos) < 0))
                            break;
                        fragments.add(pos);
                        states.add(class_2248.method_9507(state));
                        break;
                    }
                }
            }
            for (class_3222 v : world.method_18456()) {
                // Only players within 65536 of the anchor by method_5707 receive START, while end
                // sends END to every player in the world.
                if (v.method_5707(anchor) >= 65536) continue;
                class_2540 b = PacketByteBufs.create();
                b.method_10797(id);
                b.method_10797(player.method_5667());
                b.writeLong(started);
                b.writeDouble(anchor.field_1352);
                b.writeDouble(anchor.field_1351);
                b.writeDouble(anchor.field_1350);
                b.writeFloat(yaw);
                b.writeDouble(radius);
                // The literal 1 is written between the radius and the world id, and a reader must
                // consume it in this position.
                b.method_10804(1);
                b.method_10812(world.method_27983().method_29177());
                b.method_10804(fragments.size());
                for (int i = 0; i < fragments.size(); i++) {
                    b.method_10807(fragments.get(i));
                    b.method_10804(states.get(i));
                }
                ServerPlayNetworking.send(v, START, b);
            }
        }

        /**
         * Damages living entities whose bounding-box centre lies within the current front. The
         * query box is inflated by reach + 2, and the exact squared-distance test follows below.
         */
        void hurt() {
            double reach = FinalExplosionMath.front(age, radius);
            // At age CHARGE the front is still 0, so the first tick of this phase deals no damage.
            if (reach <= 0) return;
            for (class_1309 e : world.method_8390(class_1309.class, new class_238(centre, centre).method_1014(reach + 2),
                    e -> e != player && e.method_5805() && !e.method_31481() && !e.method_7325())) {
                // Skips entities already hit, entities outside the sphere, entities at unloaded
                // positions, and players that KiAbilityCombat.playerAllowed rejects under
                // affectPlayers.
                if (hit.contains(e.method_5667()) || e.method_5829().method_1005().method_1025(centre) > reach * reach
                        || !world.method_22340(e.method_24515()) || e instanceof class_1657 p
                        && !KiAbilityCombat.playerAllowed(player, p, BigBangMod.CONFIG.affectPlayers)) continue;
                hit.add(e.method_5667());
                class_1282 source = world.method_48963().method_48815(player, player);
                // Players go through KiAbilityCombat.ultimate. Other entities take the configured
                // damage, tagged with this cast's id.
                if (e instanceof class_1657) KiAbilityCombat.ultimate(e, source);
                else KiAbilityCombat.damage(e, source, damage, id, damage);
                // Knockback points from centre toward the target: 1.4 times the horizontal
                // direction, and 0.5 plus 0.8 times any upward part. A target below centre
                // therefore still gets a vertical push of 0.5.
                class_243 away = e.method_5829().method_1005().method_1020(centre).method_1029();
                e.method_5762(away.field_1352 * 1.4, 0.5 + Math.max(0, away.field_1351) * 0.8, away.field_1350 * 1.4);
                e.field_6037 = true;
            }
        }

        /**
         * Advances the cursor up to the current front and removes blocks until budget changes are
         * made. It returns the number changed so tick can subtract it from the shared budget.
         */
        int terrain(int budget) {
            if (!BigBangMod.CONFIG.destroyTerrain || exhausted || budget <= 0) return 0;
            int changed = 0, checks = 0;
            int reach = (int) Math.floor(FinalExplosionMath.front(age, radius));
            // Checks are capped at budget * 10 + 128 (228 for a budget of 10), so a long run of
            // skipped positions cannot hold up a tick.
            while (changed < budget && checks++ < budget * 10 + 128) {
                FinalExplosionTerrain.Offset off = terrain.next(reach);
                // null means either that the front has not reached the next ring yet, which leaves
                // exhausted false so work resumes on a later tick, or that every ring is done.
                if (off == null) { exhausted = terrain.ring() > Math.ceil(radius); break; }
                scanned++;
                class_2338 pos = base.method_10069(off.x(), off.y(), off.z());
                // Skips positions that fail the world-range, loaded, border or player-protection
                // checks.
                if (!world.method_24794(pos) || !world.method_22340(pos) || !world.method_8621().method_11952(pos)
                        || world.method_8503().method_3785(world, pos, player)) continue;
                class_2680 state = world.method_8320(pos);
                if (state.method_26215() || state.method_31709() || state.method_26164(BigBangMod.PROTECTED)
                        || !BigBangMod.CONFIG.destroyUnbreakable && state.method_26214(world, pos) < 0) continue;
                // Only a successful set call counts toward the budget and toward removed.
                if (world.method_8652(pos, class_2246.field_10124.method_9564(), 18)) { changed++; removed++; }
            }
            return changed;
        }

        /**
         * Restores the player's state and sends END to every player in the world. complete decides
         * whether the end-of-cast penalty applies.
         */
        void end(boolean complete) {
            player.method_5875(gravity);
            player.method_18799(class_243.field_1353);
            player.field_6017 = 0;
            for (class_3222 v : world.method_18456()) {
                class_2540 b = PacketByteBufs.create();
                b.method_10797(id);
                ServerPlayNetworking.send(v, END, b);
            }
            // No penalty is applied when method_7337 or method_7325 is true for the player.
            if (complete && !player.method_7337() && !player.method_7325()) {
                // The penalty is either damage of Float.MAX_VALUE, or health capped at 1 plus the
                // food call and a 160-tick effect at amplifier 1.
                if (BigBangMod.CONFIG.finalExplosionSelfSacrifice)
                    player.method_5643(world.method_48963().method_48829(), Float.MAX_VALUE);
                else {
                    player.method_6033(Math.min(player.method_6032(), 1));
                    player.method_7344().method_7583(16);
                    player.method_6092(new class_1293(class_1294.field_5911, 160, 1, false, false, false));
                }
            }
            // When the restored value is false, the player gets a 160-tick effect, unless an
            // existing one is infinite or has at least 160 ticks left.
            if (!gravity && player.method_5805()) {
                class_1293 present = player.method_6112(class_1294.field_5906);
                if (present == null || !present.method_48559() && present.method_5584() < 160)
                    player.method_6092(new class_1293(class_1294.field_5906, 160, 0, false, false, false));
            }
        }
    }
}
