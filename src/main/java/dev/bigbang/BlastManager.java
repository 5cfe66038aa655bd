/*
 * Runs player-fired discharges on the server. fire checks the player's cooldown and a concurrency
 * limit shared with SpiritBombManager, queues a Blast, starts the cooldown and sends the blast's
 * parameters to nearby players in the same world. Each server tick, tick splits one block-change
 * budget among the active blasts. A blast carves its beam volume in slices of at most 2 blocks
 * along the axis, setting blocks to air, and damages entities inside a cylinder every 5 ticks. It
 * leaves the list once its lifetime and its carving are both done. ACTIVE is the only state these
 * calls share.
 */
package dev.bigbang;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

/** Server-side manager advancing all active discharges. */
public final class BlastManager {
    /**
     * Static list shared by every world and player. fire appends to it, tick advances and removes
     * blasts in insertion order, and clear drops them all unfinished.
     */
    private static final List<Blast> ACTIVE = new ArrayList<>();

    public static void clear() { ACTIVE.clear(); }

    /** Number of discharges currently advancing. */
    public static int jobs() { return ACTIVE.size(); }

    /** Charge done — discharge begins. */
    public static void fire(class_3222 player) {
        BlastConfig cfg = BigBangMod.CONFIG;
        if (player.method_7357().method_7904(BigBangMod.FUSION_CORE)) return;
        // Blasts from this class and SpiritBombManager operations count against the same limit.
        // For example, with maxConcurrentBlasts 4, two blasts and two spirit bomb operations
        // already reject a new fire.
        if (ACTIVE.size() + SpiritBombManager.activeOperations() >= cfg.maxConcurrentBlasts) {
            player.method_7353(class_2561.method_43471("message.bigbang100x.busy"), true);
            // Short cooldown while too many operations are running.
            player.method_7357().method_7906(BigBangMod.FUSION_CORE, 20);
            return;
        }

        // The look vector is normalized so direction is unit length. hurt's dot-product distance
        // and Slice's per-axis radius formula both rely on that.
        class_243 dir = player.method_5828(1.0F).method_1029();
        // The beam starts 2 blocks ahead of the eye position along the look direction. That point
        // is the origin for all later terrain and damage geometry.
        class_243 start = player.method_33571().method_1019(dir.method_1021(2.0));
        Blast blast = new Blast(player.method_51469(), player.method_5667(), start, dir, cfg);
        ACTIVE.add(blast);
        // The full cooldown is set only after the blast is queued. The busy path above sets only
        // the short 20-tick cooldown.
        player.method_7357().method_7906(BigBangMod.FUSION_CORE, cfg.cooldownTicks);

        for (class_3222 viewer : player.method_51469().method_18456()) {
            // Squared distances are compared to avoid a square root. With range 200, a viewer more
            // than 328 blocks from the start gets no packet.
            if (viewer.method_5707(start) > (cfg.range + 128.0) * (cfg.range + 128.0)) continue;
            // The write order below is the packet layout and must match the client reader field
            // for field: owner, start, direction, range, radius, speed, hold and fade ticks, a
            // var-int, world id, blast id and world time.
            class_2540 buf = PacketByteBufs.create();
            buf.method_10797(player.method_5667());
            buf.writeDouble(start.field_1352);
            buf.writeDouble(start.field_1351);
            buf.writeDouble(start.field_1350);
            buf.writeDouble(dir.field_1352);
            buf.writeDouble(dir.field_1351);
            buf.writeDouble(dir.field_1350);
            buf.writeDouble(cfg.range);
            buf.writeDouble(cfg.radius);
            buf.writeDouble(cfg.speed);
            buf.method_10804(cfg.holdTicks);
            buf.method_10804(cfg.fadeTicks);
            buf.method_10804(1);
            buf.method_10812(player.method_51469().method_27983().method_29177());
            buf.method_10797(blast.id);
            buf.writeLong(player.method_37908().method_8510());
            ServerPlayNetworking.send(viewer, BigBangMod.BLAST_PACKET, buf);
        }
    }

    /**
     * Uses the configured blocksPerTick as the budget shared by all active blasts.
     */
    public static void tick(MinecraftServer server) { tick(server, BigBangMod.CONFIG.blocksPerTick); }

    /**
     * {@code budget} is the total block changes across ALL active discharges; it
     * is split evenly between them.
     */
    public static void tick(MinecraftServer server, int budget) {
        int n = ACTIVE.size();
        if (n == 0) return;
        // Integer division drops the remainder, so a budget of 1000 over 3 blasts gives 333 each.
        // If blasts outnumber the budget, share is 0: no terrain changes that tick, but ages and
        // damage still advance.
        int share = budget / n;
        Iterator<Blast> it = ACTIVE.iterator();
        // Removing through the iterator lets finished blasts leave the list during the pass
        // without a concurrent-modification failure.
        while (it.hasNext()) {
            if (it.next().tick(share)) it.remove();
        }
    }

    // =======================================================================

    /** One discharge: a deterministic front walk along a fixed unit direction. */
    private static final class Blast {
        final class_3218 world;
        /**
         * Random per-blast id. It is sent to clients in the packet and passed to
         * KiAbilityCombat.damage with each hit.
         */
        final UUID id = UUID.randomUUID();
        final UUID owner;
        final class_243 origin;
        final class_243 direction;
        final BlastConfig cfg;
        final int life;

        int age;
        double drilled;   // distance covered so far along the axis
        /**
         * Kept between ticks, so a slice cut short by the budget resumes where it stopped next
         * tick. Its end was fixed from the reach at the moment it was created.
         */
        Slice slice;      // walk cursor for the current 2-block distance step

        Blast(class_3218 world, UUID owner, class_243 origin, class_243 direction, BlastConfig cfg) {
            this.world = world;
            this.owner = owner;
            this.origin = origin;
            this.direction = direction;
            this.cfg = cfg;
            // Lifetime in ticks is travel time to full range plus hold plus fade. For example,
            // range 200 and speed 3 give ceil(66.67) = 67, and hold 40 plus fade 20 make 127.
            this.life = (int) Math.ceil(cfg.range / cfg.speed) + cfg.holdTicks + cfg.fadeTicks;
        }

        /**
         * @param budget this discharge's share of the global block-change budget
         * @return true when finished
         */
        boolean tick(int budget) {
            age++;
            // The front grows by speed each tick and is capped at range; with speed 3 it reaches
            // 30 at age 10.
            double reach = Math.min(cfg.range, age * cfg.speed);

            if (cfg.destroyTerrain) {
                int changed = 0;
                int scanned = 0;
                // scanned counts inspected positions, not just changes, so a tick
                // that finds little to remove still ends.
                while (changed < budget && scanned < budget * 12) {
                    // A new slice starts only while the carved distance trails the front, and it
                    // spans at most 2 blocks. For example, drilled 28 and reach 29 give a slice
                    // from 28 to 29.
                    if (slice == null) {
                        if (drilled >= reach) break;
                        double step = Math.min(reach, drilled + 2.0);
                        slice = new Slice(drilled, step);
                    }
                    class_2338 pos = slice.next();
                    // A drained slice moves drilled to its end without counting toward the scan
                    // cap.
                    if (pos == null) {
                        drilled = slice.end;
                        slice = null;
                        continue;
                    }
                    scanned++;
                    // Skips the sentinel (compared by reference), positions whose chunk is not
                    // loaded and positions outside the world border. Each of these still counts as
                    // scanned.
                    if (pos == OUTSIDE || !world.method_22340(pos)
                            || !world.method_8621().method_11952(pos)) continue;
                    class_2680 state = world.method_8320(pos);
                    if (state.method_26215() || state.method_26164(BigBangMod.PROTECTED)) continue;
                    // Negative hardness marks blocks that cannot be mined, such as bedrock. They
                    // survive unless destroyUnbreakable is set.
                    if (!cfg.destroyUnbreakable && state.method_26214(world, pos) < 0.0F) continue;
                    // The block entity is removed before the block is replaced, so its data does
                    // not outlive the block.
                    if (state.method_31709()) world.method_8544(pos);
                    // changed counts only calls that report the block was actually replaced with
                    // air.
                    if (world.method_8652(pos, class_2246.field_10124.method_9564(), 18)) changed++;
                }
            }

            // Damage every 5 ticks until the fade begins.
            if (age <= life - cfg.fadeTicks && age % 5 == 0 && cfg.damage > 0.0F) hurt(reach);

            // With terrain on, a blast outlives its lifetime until carving reaches full range.
            // With terrain off, it ends exactly when age reaches life.
            return age >= life && (!cfg.destroyTerrain || drilled >= cfg.range);
        }

        private void hurt(double reach) {
            // The damage segment runs from the origin to the current front, not to the full range.
            class_243 end = origin.method_1019(direction.method_1021(reach));
            // This box is only a coarse entity query; the cylinder test below decides the actual
            // hits.
            class_238 sweep = new class_238(origin, end).method_1014(cfg.radius);
            // Null when the owner is not in this world. In that case a non-player damage source is
            // used, and playerAllowed receives null.
            class_1657 attacker = world.method_18470(owner);
            for (class_1309 target : world.method_8390(class_1309.class, sweep,
                    e -> !e.method_5667().equals(owner))) {
                if (target instanceof class_1657 p
                        && !KiAbilityCombat.playerAllowed(attacker, p, cfg.affectPlayers)) continue;
                // Cylinder test, padded by half the entity's width.
                class_243 rel = target.method_5829().method_1005().method_1020(origin);
                // Projecting onto the unit direction gives the target's distance along the beam.
                // Targets behind the origin or past the front are rejected.
                double along = rel.method_1026(direction);
                if (along < 0.0 || along > reach) continue;
                // For example, radius 3 and an entity 0.6 wide give 3.3, so a squared
                // perpendicular distance above 10.89 misses.
                double padded = cfg.radius + target.method_17681() * 0.5;
                if (BeamGeometry.perpendicularSquared(
                        rel.field_1352, rel.field_1351, rel.field_1350,
                        direction.field_1352, direction.field_1351, direction.field_1350) > padded * padded) {
                    continue;
                }
                class_1282 source = attacker != null
                        ? world.method_48963().method_48802(attacker)
                        : world.method_48963().method_48831();
                // Players go through KiAbilityCombat.ultimate with no amount from this config.
                // Other living entities take cfg.damage.
                if (target instanceof class_1657) {
                    KiAbilityCombat.ultimate(target, source);
                } else {
                    KiAbilityCombat.damage(target, source, cfg.damage, id, cfg.damage);
                }
                // Every hit pushes the target 0.8 along the beam. The flag on the next line marks
                // the velocity as changed.
                target.method_5762(direction.field_1352 * 0.8, direction.field_1351 * 0.8,
                        direction.field_1350 * 0.8);
                target.field_6037 = true;
            }
        }

        /**
         * Walks the blocks of one 2-block distance step over the slice's bounding
         * box only.
         */
        private final class Slice {
            final double start;
            final double end;
            final int minX, maxX, minY, maxY, minZ, maxZ;
            int x, y, z;
            boolean done;

            Slice(double start, double end) {
                this.start = start;
                this.end = end;
                // a and b are the slice's start and end points on the beam axis.
                class_243 a = origin.method_1019(direction.method_1021(start));
                class_243 b = origin.method_1019(direction.method_1021(end));
                // The radial reach on each axis shrinks with the direction's component
                // along that axis.
                double pr = cfg.collateralRadius;
                // For a beam along +x, rx is 0 and ry and rz equal collateralRadius, so the box
                // spans only a to b along x. A diagonal beam widens the box on every axis.
                double rx = pr * Math.sqrt(Math.max(0.0, 1.0 - direction.field_1352 * direction.field_1352));
                double ry = pr * Math.sqrt(Math.max(0.0, 1.0 - direction.field_1351 * direction.field_1351));
                double rz = pr * Math.sqrt(Math.max(0.0, 1.0 - direction.field_1350 * direction.field_1350));
                minX = class_3532.method_15357(Math.min(a.field_1352, b.field_1352) - rx);
                maxX = class_3532.method_15384(Math.max(a.field_1352, b.field_1352) + rx);
                // Y is clamped to the world's build limits. If the slice lies wholly above or
                // below them, minY exceeds maxY and the slice is done at once.
                minY = Math.max(world.method_31607(),
                        class_3532.method_15357(Math.min(a.field_1351, b.field_1351) - ry));
                maxY = Math.min(world.method_31600() - 1,
                        class_3532.method_15384(Math.max(a.field_1351, b.field_1351) + ry));
                minZ = class_3532.method_15357(Math.min(a.field_1350, b.field_1350) - rz);
                maxZ = class_3532.method_15384(Math.max(a.field_1350, b.field_1350) + rz);
                x = minX;
                y = minY;
                z = minZ;
                done = minY > maxY;
            }

            /** Next block in the box: the block if it lies in the step's volume, OUTSIDE if not, null when finished. */
            class_2338 next() {
                if (done) return null;
                // The cursor advances before the test, with x fastest, then z, then y. The
                // position taken here is still returned when it is the last one.
                class_2338 pos = new class_2338(x, y, z);
                if (++x > maxX) {
                    x = minX;
                    if (++z > maxZ) {
                        z = minZ;
                        if (++y > maxY) done = true;
                    }
                }
                // Block centres relative to the origin are handed to
                // BeamGeometry.destructiveContains, which decides the carved shape from radius and
                // collateralRadius.
                double px = pos.method_10263() + 0.5 - origin.field_1352;
                double py = pos.method_10264() + 0.5 - origin.field_1351;
                double pz = pos.method_10260() + 0.5 - origin.field_1350;
                return BeamGeometry.destructiveContains(px, py, pz,
                        direction.field_1352, direction.field_1351, direction.field_1350, start, end,
                        cfg.radius, cfg.collateralRadius) ? pos : OUTSIDE;
            }
        }

        /** Sentinel for "not on the beam volume". */
        static final class_2338 OUTSIDE = new class_2338(0, Integer.MIN_VALUE, 0);
    }
}
