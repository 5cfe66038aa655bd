/*
 * Keeps the server-side state for disc charges and thrown discs. CHARGES maps each player's UUID
 * to a pending charge, and ACTIVE lists the discs in flight. begin, cancel and release move a
 * charge through its life and broadcast each step. Release turns the charge into a Disc and sets
 * the item cooldown. tick drops charges that are no longer held and advances every disc with a
 * share of the block budget. Each disc damages entities along its newest step and clears terrain
 * slice by slice, and a finished disc leaves the list.
 */
package dev.bigbang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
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

public final class DiscManager {
    /**
     * The cast UUID later becomes the thrown disc's id, so charge, cancel, throw and hit packets
     * for one cast all share it.
     */
    record Charge(class_3222 owner, long start, UUID cast) {}

    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    private static final List<Disc> ACTIVE = new ArrayList<>();

    /**
     * Counts only discs in flight; pending charges are not included.
     */
    public static int jobs() {
        return ACTIVE.size();
    }

    /**
     * Empties both collections without sending any cancel packets.
     */
    public static void clear() {
        CHARGES.clear();
        ACTIVE.clear();
    }

    public static boolean begin(class_3222 player) {
        if (CHARGES.containsKey(player.method_5667()) || player.method_7357().method_7904(BigBangMod.DESTRUCTO_DISC)) {
            return false;
        }
        // Charges count toward the cap as well. With a cap of 4, three discs in flight and one
        // charge, a new charge is refused and the player gets an action-bar message.
        if (ACTIVE.size() + CHARGES.size() >= BigBangMod.CONFIG.maxConcurrentBlasts) {
            player.method_7353(class_2561.method_43471("message.bigbang100x.busy"), true);
            return false;
        }
        Charge charge = new Charge(player, player.method_51469().method_8510(), UUID.randomUUID());
        CHARGES.put(player.method_5667(), charge);
        // Every player in the caster's world receives the charge packet. It carries the player id,
        // the charge ticks and the radius, then the stamp, whose phase time equals its start time.
        for (class_3222 viewer : player.method_51469().method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10797(player.method_5667());
            buf.method_10804(BigBangMod.CONFIG.discChargeTicks);
            buf.writeDouble(BigBangMod.CONFIG.discRadius);
            stamp(buf, player.method_51469(), player.method_5667(), charge.cast, charge.start, charge.start);
            ServerPlayNetworking.send(viewer, BigBangMod.DISC_CHARGE, buf);
        }
        return true;
    }

    public static void cancel(UUID id) {
        Charge charge = CHARGES.remove(id);
        // A missing charge returns early, so repeated cancels send the packets only once.
        if (charge == null) {
            return;
        }
        for (class_3222 viewer : charge.owner.method_51469().method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10797(id);
            stamp(buf, charge.owner.method_51469(), id, charge.cast, charge.start, charge.owner.method_51469().method_8510());
            ServerPlayNetworking.send(viewer, BigBangMod.DISC_CANCEL, buf);
        }
    }

    public static Disc release(class_3222 player) {
        Charge charge = CHARGES.get(player.method_5667());
        // A charge younger than the configured ticks is left in the map and null is returned, so a
        // later call can still succeed.
        if (charge == null || player.method_51469().method_8510() - charge.start < BigBangMod.CONFIG.discChargeTicks) {
            return null;
        }
        CHARGES.remove(player.method_5667());
        class_243 aim = player.method_5828(1F).method_1029();
        // The disc starts 0.27 below eye height and 1.6 blocks along the normalized look
        // direction.
        class_243 origin = player.method_33571().method_1031(0D, -0.27D, 0D).method_1019(aim.method_1021(1.6D));
        Disc disc = new Disc(player.method_51469(), player.method_5667(), origin, aim,
                BigBangMod.CONFIG.discRadius, BigBangMod.CONFIG.discSpeed, BigBangMod.CONFIG.discRange,
                charge.cast, charge.start);
        ACTIVE.add(disc);
        // The cooldown starts at the throw, not when the charge began.
        player.method_7357().method_7906(BigBangMod.DESTRUCTO_DISC, BigBangMod.CONFIG.discCooldownTicks);
        for (class_3222 viewer : player.method_51469().method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            // Writes the disc id, owner, origin, aim, radius, speed and range, then the stamp. The
            // stamp's phase is the flight start time.
            buf.method_10797(disc.id);
            buf.method_10797(disc.owner);
            vec(buf, disc.origin);
            vec(buf, disc.aim);
            buf.writeDouble(disc.radius);
            buf.writeDouble(disc.speed);
            buf.writeDouble(disc.range);
            stamp(buf, disc.world, disc.owner, disc.id, disc.castStarted, disc.flightStarted);
            ServerPlayNetworking.send(viewer, BigBangMod.DISC_THROW, buf);
        }
        return disc;
    }

    /**
     * Every packet ends with the same header: a leading int, the world's registry id, the owner,
     * the cast id, the cast start time and a phase time chosen by the caller.
     */
    private static void stamp(class_2540 buf, class_3218 world,
            UUID owner, UUID cast, long began, long phase) {
        buf.method_10804(1);
        buf.method_10812(world.method_27983().method_29177());
        buf.method_10797(owner);
        buf.method_10797(cast);
        buf.writeLong(began);
        buf.writeLong(phase);
    }

    /**
     * Writes x, y, z in that order; readers must read back the same order.
     */
    private static void vec(class_2540 buf, class_243 vec) {
        buf.writeDouble(vec.field_1352);
        buf.writeDouble(vec.field_1351);
        buf.writeDouble(vec.field_1350);
    }

    public static void tick(MinecraftServer server, int budget) {
        // Iterates a copy because cancel removes entries from CHARGES.
        for (Charge charge : new ArrayList<>(CHARGES.values())) {
            class_3222 player = charge.owner;
            // A charge survives only while the disc is still being held, with a short grace period at the start.
            if (player.method_31481() || !player.method_5805()
                    || player.method_51469().method_8510() - charge.start > BigBangMod.CONFIG.discChargeTicks + 30
                    || player.method_51469().method_8510() - charge.start > 5
                    && (!player.method_6115() || !player.method_6030().method_31574(BigBangMod.DESTRUCTO_DISC))) {
                cancel(player.method_5667());
            }
        }
        // Splits the block budget evenly with at least 1 each. For example, a budget of 1000 over
        // 3 discs gives 333 each. A budget of 2 over 5 discs gives each disc 1, so the total can
        // exceed the budget.
        int share = ACTIVE.isEmpty() ? 0 : Math.max(1, budget / ACTIVE.size());
        // A disc leaves the list as soon as its tick reports that both its flight and its terrain
        // scan are complete.
        ACTIVE.removeIf(disc -> disc.tick(share));
    }

    public static final class Disc {
        final UUID id;
        final UUID owner;
        final long castStarted;
        final long flightStarted;
        final class_3218 world;
        final class_243 origin;
        final class_243 aim;
        final DiscMath.Frame frame;
        final double radius;
        final double speed;
        final double range;
        /**
         * Records the entity ids already struck, so each entity is hit at most once per disc.
         */
        final Set<UUID> hit = new HashSet<>();
        int age;
        /**
         * Counts the blocks this disc has cleared.
         */
        int removed;
        /**
         * The distance along the path whose blocks have been fully scanned. It can lag behind the
         * flight when the budget runs out.
         */
        double inspectedTo;
        /**
         * The slice being scanned, kept between ticks so work resumes where it stopped.
         */
        Slice slice;

        /**
         * Gives the disc a fresh random id and uses the current time as its cast start.
         */
        Disc(class_3218 world, UUID owner, class_243 origin, class_243 aim, double radius, double speed, double range) {
            this(world, owner, origin, aim, radius, speed, range, UUID.randomUUID(), world.method_8510());
        }

        Disc(class_3218 world, UUID owner, class_243 origin, class_243 aim, double radius, double speed, double range,
                UUID id, long castStarted) {
            this.world = world;
            this.owner = owner;
            this.origin = origin;
            this.aim = aim;
            this.radius = radius;
            this.speed = speed;
            this.range = range;
            // The frame is built once, since the aim never changes during flight.
            frame = DiscMath.frame(aim);
            this.id = id;
            this.castStarted = castStarted;
            flightStarted = world.method_8510();
        }

        /**
         * Returns true when the disc is finished. Speed 2 and range 50 give a reach of 6 at age 3,
         * so this step covers distance 4 to 6. Damage stops after ceil(50 / 2) = 25 steps, once
         * the reach is capped at the range.
         */
        public boolean tick(int budget) {
            age++;
            double reached = Math.min(range, age * speed);
            class_243 from = DiscMath.centre(origin, aim, Math.max(0D, reached - speed), speed);
            class_243 to = DiscMath.centre(origin, aim, reached, speed);
            if (age <= Math.ceil(range / speed)) {
                hurt(from, to);
            }
            // With terrain destruction off, the scan is marked as caught up, so the disc ends once
            // its flight reaches the range.
            if (!BigBangMod.CONFIG.destroyTerrain) {
                inspectedTo = reached;
            }
            int scanned = 0;
            int changed = 0;
            // Stops after the budget of changed blocks or after budget * 8 + 128 inspected
            // positions; a budget of 100 allows 928 positions. This limit bounds the work even
            // when few blocks qualify.
            while (BigBangMod.CONFIG.destroyTerrain && changed < budget && scanned < budget * 8 + 128) {
                if (slice == null) {
                    // The scan never runs ahead of the disc. With nothing left up to the current
                    // reach, it waits for the next tick.
                    if (inspectedTo >= reached) break;
                    slice = new Slice(inspectedTo, Math.min(reached, inspectedTo + speed));
                }
                class_2338 pos = slice.next();
                if (pos == null) {
                    // An exhausted slice moves the scanned distance to its end, and the loop
                    // builds the next slice from there.
                    inspectedTo = slice.end;
                    slice = null;
                    continue;
                }
                scanned++;
                // A block is skipped if it lies outside the swept disc, its chunk is not loaded,
                // or it is outside the world border.
                if (!DiscMath.touchesBlock(pos, slice.a, slice.b, frame, radius)
                        || !world.method_22340(pos) || !world.method_8621().method_11952(pos)) {
                    continue;
                }
                class_2680 state = world.method_8320(pos);
                // Air, blocks tagged as protected, and blocks with negative hardness are left
                // alone. Negative-hardness blocks are cleared only when the config allows
                // unbreakable blocks.
                if (state.method_26215() || state.method_26164(BigBangMod.PROTECTED)
                        || !BigBangMod.CONFIG.destroyUnbreakable && state.method_26214(world, pos) < 0F) {
                    continue;
                }
                // Any block entity is removed before the block is replaced.
                if (state.method_31709()) world.method_8544(pos);
                // A block counts against the budget only when the world reports that it actually
                // changed.
                if (world.method_8652(pos, class_2246.field_10124.method_9564(), 18)) {
                    changed++;
                    removed++;
                }
            }
            // Both the flight and the terrain scan must reach the full range.
            return reached >= range && inspectedTo >= range;
        }

        private void hurt(class_243 from, class_243 to) {
            // The caster is looked up by UUID and may be null. A null caster is then passed into
            // the damage source, and the attacker is set only when the caster is found.
            class_1657 caster = world.method_18470(owner);
            // The search box covers the step from start to end, widened by the radius plus 3 on
            // every side.
            class_238 bounds = new class_238(from, to).method_1014(radius + 2D + 1D);
            for (class_1297 entity : world.method_8333(null, bounds, x -> !x.method_5667().equals(owner)
                    && x.method_5805() && !x.method_31481() && !x.method_7325())) {
                if (hit.contains(entity.method_5667()) || !DiscMath.touches(entity.method_5829(), from, to, frame, radius)) {
                    continue;
                }
                // Player targets are gated through KiAbilityCombat. They are skipped without being
                // added to hit, so they are checked again on later steps.
                if (entity instanceof class_1657 player && !KiAbilityCombat.playerAllowed(caster, player, BigBangMod.CONFIG.discAffectPlayers)) {
                    continue;
                }
                hit.add(entity.method_5667());
                class_243 at = entity.method_5829().method_1005();
                // Living entities get the caster as their attacker and are executed under the
                // disc's id. Entities that are not alive are discarded.
                if (entity instanceof class_1309 living) {
                    class_1282 source = world.method_48963().method_48815(caster, caster);
                    if (caster != null) living.method_6015(caster);
                    KiAbilityCombat.execute(living, source, id);
                } else {
                    entity.method_31472();
                }
                for (class_3222 viewer : world.method_18456()) {
                    // Only viewers within 256 blocks of the hit get the hit packet; squared
                    // distances are compared.
                    if (viewer.method_5707(at) > 256D * 256D) continue;
                    class_2540 packet = PacketByteBufs.create();
                    vec(packet, at);
                    vec(packet, aim);
                    packet.writeFloat(entity.method_17681());
                    stamp(packet, world, owner, id, castStarted, world.method_8510());
                    packet.method_10797(entity.method_5667());
                    ServerPlayNetworking.send(viewer, BigBangMod.DISC_HIT, packet);
                }
            }
        }

        // Iterates the block box around one step of the disc's flight, a position per call.
        final class Slice {
            final double end;
            final class_243 a;
            final class_243 b;
            final int minX;
            final int maxX;
            final int minY;
            final int maxY;
            final int minZ;
            final int maxZ;
            int x;
            int y;
            int z;
            boolean done;

            Slice(double start, double stop) {
                end = stop;
                a = DiscMath.centre(origin, aim, start, speed);
                b = DiscMath.centre(origin, aim, stop, speed);
                // Each half-extent is the radius projected onto the aim and side axes, plus twice
                // the normal axis, plus a 1-block margin.
                double ex = radius * (Math.abs(aim.field_1352) + Math.abs(frame.side().field_1352))
                        + Math.abs(frame.normal().field_1352) * 2D + 1D;
                double ey = radius * (Math.abs(aim.field_1351) + Math.abs(frame.side().field_1351))
                        + Math.abs(frame.normal().field_1351) * 2D + 1D;
                double ez = radius * (Math.abs(aim.field_1350) + Math.abs(frame.side().field_1350))
                        + Math.abs(frame.normal().field_1350) * 2D + 1D;
                minX = class_3532.method_15357(Math.min(a.field_1352, b.field_1352) - ex);
                maxX = class_3532.method_15357(Math.max(a.field_1352, b.field_1352) + ex);
                // Y is clamped to the world's build height. A step entirely outside that height
                // makes the range empty, and the slice starts out done.
                minY = Math.max(world.method_31607(), class_3532.method_15357(Math.min(a.field_1351, b.field_1351) - ey));
                maxY = Math.min(world.method_31600() - 1, class_3532.method_15357(Math.max(a.field_1351, b.field_1351) + ey));
                minZ = class_3532.method_15357(Math.min(a.field_1350, b.field_1350) - ez);
                maxZ = class_3532.method_15357(Math.max(a.field_1350, b.field_1350) + ez);
                x = minX;
                y = minY;
                z = minZ;
                done = minY > maxY;
            }

            /**
             * Returns the current position and then advances, with x changing fastest, then z,
             * then y. It returns null once every position has been returned.
             */
            class_2338 next() {
                if (done) return null;
                class_2338 pos = new class_2338(x, y, z);
                if (++x > maxX) {
                    x = minX;
                    if (++z > maxZ) {
                        z = minZ;
                        if (++y > maxY) done = true;
                    }
                }
                return pos;
            }
        }
    }
}
