/*
 * Runs the Spirit Bomb ability on the server in three stages held in shared static collections.
 * begin stores a Charge keyed by player UUID, release turns a long enough charge into a travelling
 * Bomb, and a Bomb's impact queues a Crater that removes blocks over later ticks. tick must be
 * called regularly to expire abandoned charges, move bombs and spend the block budget on craters.
 * Each stage change is broadcast to nearby players through send, with stamp adding the world, cast
 * id and timing. The cap in begin counts all three collections plus BlastManager's jobs.
 */
package dev.bigbang;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.server.MinecraftServer;

public final class SpiritBombManager {
    /**
     * One charge in progress; started is the world time when charging began, and id is the cast id
     * reused by every packet of this cast, including those of the Bomb it becomes.
     */
    private record Charge(class_3222 player, class_3218 world, long started, UUID id) {}
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    private static final List<Bomb> BOMBS = new ArrayList<>();
    private static final List<Crater> CRATERS = new ArrayList<>();

    /**
     * Drops every charge, bomb and crater at once without sending cancel packets, so clients
     * receive nothing about the dropped casts.
     */
    public static void clear()
    {
        CHARGES.clear();
        BOMBS.clear();
        CRATERS.clear();
    }

    /**
     * Counts only pending craters, unlike activeOperations, which also counts charges and bombs in
     * flight.
     */
    public static int jobs()
    {
        return CRATERS.size();
    }

    public static int activeOperations()
    {
        return CHARGES.size() + BOMBS.size() + CRATERS.size();
    }

    /**
     * Returns false with no side effects when the player is already charging, or when charges,
     * bombs, craters and BlastManager jobs together reach maxConcurrentBlasts; e.g. with a cap of
     * 4, one bomb plus three craters refuses a new charge.
     */
    public static boolean begin(class_3222 player) {
        if (CHARGES.containsKey(player.method_5667()) || activeOperations() + BlastManager.jobs()
                >= BigBangMod.CONFIG.maxConcurrentBlasts) return false;
        Charge charge = new Charge(player, player.method_51469(), player.method_37908().method_8510(), UUID.randomUUID());
        CHARGES.put(player.method_5667(), charge);
        // Donors are living class_1308 entities inside the player's box grown by 48 on each side,
        // sorted by squared distance to the player; only the nearest 12 are sent to clients and
        // nothing about them is kept on the server.
        List<class_1308> donors = player.method_51469().method_8390(class_1308.class,
                player.method_5829().method_1014(48), e -> e.method_5805());
        donors.sort(Comparator.comparingDouble(player::method_5858));
        List<class_1308> selected = donors.stream().limit(12).toList();
        BigBangMod.LOGGER.debug("Spirit Bomb charging: {} donors", selected.size());
        send(player.method_51469(), player.method_19538(), BigBangMod.SPIRIT_CHARGE, buf -> {
            buf.method_10797(player.method_5667());
            buf.method_10804(BigBangMod.CONFIG.spiritChargeTicks);
            buf.writeDouble(BigBangMod.CONFIG.spiritRadius);
            // Donor list layout: a count, then for each donor its network id and a point raised by
            // 0.65 times its method_17682 above its position.
            buf.method_10804(selected.size());
            for (class_1308 e : selected) {
                buf.method_10804(e.method_5628());
                vec(buf, e.method_19538().method_1031(0, e.method_17682() * .65, 0));
            }
            // Both timing fields equal started here because the charge phase begins at the same
            // moment as the cast.
            stamp(buf, charge.world, charge.id, charge.started, charge.started);
        });
        return true;
    }

    /**
     * Removing the entry first makes a second cancel for the same owner a no-op; the phase time
     * sent is the current world time, marking when the charge ended.
     */
    public static void cancel(UUID owner) {
        Charge charge = CHARGES.remove(owner);
        if (charge == null) return;
        send(charge.world, charge.player.method_19538(), BigBangMod.SPIRIT_CANCEL, buf -> {
            buf.method_10797(owner);
            stamp(buf, charge.world, charge.id, charge.started, charge.world.method_8510());
        });
    }

    /**
     * A charge whose world differs from the player's current world is cancelled instead of fired.
     * Otherwise release is ignored until the charge has lasted spiritChargeTicks minus 2; e.g.
     * with 40 charge ticks, letting go after 37 does nothing and the charge stays stored until
     * tick expires it.
     */
    public static void release(class_3222 player) {
        Charge charge = CHARGES.get(player.method_5667());
        if (charge != null && charge.world != player.method_51469()) { cancel(player.method_5667()); return; }
        if (charge == null || player.method_37908().method_8510() - charge.started < BigBangMod.CONFIG.spiritChargeTicks - 2) return;
        CHARGES.remove(player.method_5667());
        var c = BigBangMod.CONFIG;
        class_243 eye = player.method_33571();
        class_243 aim = player.method_5828(1).method_1029();
        // Shorten the aim ray so it stops before the first unloaded chunk
        double loaded = c.spiritRange;
        // The ray is sampled every 2 blocks; the first unloaded sample at distance d shortens it
        // to d minus 2, but never below 2. For example, an unloaded sample at 10 gives a length of
        // 8, and one at 0 still gives 2.
        for (double d = 0; d <= c.spiritRange; d += 2) {
            if (!player.method_51469().method_22340(class_2338.method_49638(eye.method_1019(aim.method_1021(d)))))
            { loaded = Math.max(2, d - 2); break; }
        }
        class_243 end = eye.method_1019(aim.method_1021(loaded));
        class_239 hit = player.method_37908().method_17742(new class_3959(eye, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        // A miss (type field_1333) aims at the shortened ray end, otherwise at the block hit
        // point; aimedTarget may still replace either with an entity in between.
        class_243 target = aimedTarget(player, eye, aim, hit.method_17783() == class_239.class_240.field_1333 ? end : hit.method_17784());
        // The bomb starts above the player's position by SpiritBombMath.height, e.g. 5 + 1.85 × 4
        // = 12.4 blocks for radius 4. Its direction runs from that raised origin to the target,
        // not along the look vector.
        class_243 origin = player.method_19538().method_1031(0,
                SpiritBombMath.height(c.spiritRadius), 0);
        Bomb bomb = new Bomb(player.method_51469(), player.method_5667(), origin,
                target.method_1020(origin).method_1029(), c.spiritRadius, c.spiritSpeed, c.spiritRange, charge.id, charge.started, player);
        BOMBS.add(bomb);
        // The SPIRIT_BOMB cooldown is applied only on a successful release; refused or cancelled
        // charges leave it untouched.
        player.method_7357().method_7906(BigBangMod.SPIRIT_BOMB, c.spiritCooldownTicks);
        BigBangMod.LOGGER.info("Spirit Bomb released by {}", player.method_5477().getString());
        send(bomb.world, origin, BigBangMod.SPIRIT_THROW, buf -> {
            buf.method_10797(bomb.id);
            buf.method_10797(bomb.owner);
            vec(buf, origin);
            vec(buf, bomb.direction);
            buf.writeDouble(bomb.radius);
            buf.writeDouble(bomb.speed);
            buf.writeDouble(bomb.range);
            stamp(buf, bomb.world, bomb.id, bomb.castStarted, bomb.started);
        });
    }

    /**
     * Each call first expires stale charges, then moves every bomb one step, dropping those that
     * hit. Finally it splits budget across craters by integer division: a budget of 10 with 3
     * craters gives each 3, and with more craters than budget units none advances that tick.
     */
    public static void tick(MinecraftServer server, int budget) {
        List<UUID> expired = new ArrayList<>();
        // A charge expires if the player is removed, dead, in another world, or no longer the
        // entry the player list returns for that UUID. After the first 6 ticks it also expires
        // once the player is not using SPIRIT_BOMB.
        CHARGES.forEach((id, c) -> {
            var player = c.player;
            if (player.method_31481() || !player.method_5805() || player.method_51469() != c.world
                    || server.method_3760().method_14602(id) != player
                    || player.method_37908().method_8510() - c.started > 6
                    && (!player.method_6115() || !player.method_6030().method_31574(BigBangMod.SPIRIT_BOMB)))
                expired.add(id);
        });
        // Cancelling is deferred to here because removing from CHARGES inside its own forEach
        // would throw ConcurrentModificationException.
        expired.forEach(SpiritBombManager::cancel);
        // Bomb.tick returns true once the bomb has detonated, so removeIf drops it in the same
        // pass.
        BOMBS.removeIf(Bomb::tick);
        int share = budget / Math.max(1, CRATERS.size());
        if (share > 0) CRATERS.removeIf(c -> c.tick(share));
    }

    /**
     * Finds the nearest living class_1308 or player whose box, grown by 0.15, the eye-to-terrain
     * segment enters before the terrain point, and returns that box's centre. With none it returns
     * terrainTarget unchanged. The caster, dead and removed entities are excluded, and players
     * count only when KiAbilityCombat.playerAllowed permits.
     */
    static class_243 aimedTarget(class_3222 caster, class_243 eye, class_243 aim, class_243 terrainTarget) {
        class_243 result = terrainTarget;
        double nearest = eye.method_1022(terrainTarget);
        for (class_1309 entity : caster.method_51469().method_8390(class_1309.class,
                new class_238(eye, terrainTarget).method_1014(1),
                e -> e != caster && e.method_5805() && !e.method_31481() && !e.method_7325()
                        && (e instanceof class_1308 || e instanceof class_1657)
                        && (!(e instanceof class_1657 player)
                        || KiAbilityCombat.playerAllowed(caster, player, BigBangMod.CONFIG.affectPlayers)))) {
            // Entities standing in unloaded chunks are skipped, in line with the aim ray stopping
            // before unloaded chunks.
            if (!caster.method_51469().method_22340(entity.method_24515())) continue;
            var box = entity.method_5829().method_1014(0.15);
            // An eye already inside the box counts as a hit at distance 0, since the segment
            // starts inside it.
            class_243 hit = box.method_1006(eye) ? eye : box.method_992(eye, terrainTarget).orElse(null);
            if (hit != null && eye.method_1022(hit) < nearest) {
                nearest = eye.method_1022(hit);
                result = entity.method_5829().method_1005();
            }
        }
        return result;
    }

    private static void vec(class_2540 buf, class_243 v) {
        buf.writeDouble(v.field_1352);
        buf.writeDouble(v.field_1351);
        buf.writeDouble(v.field_1350);
    }

    /**
     * Trailer shared by every packet: a leading int 1, the identifier from world.method_27983(),
     * the cast id, when the cast began and when the current phase began.
     */
    private static void stamp(class_2540 buf, class_3218 world, UUID castId, long begun, long phase) {
        buf.method_10804(1);
        buf.method_10812(world.method_27983().method_29177());
        buf.method_10797(castId);
        buf.writeLong(begun);
        buf.writeLong(phase);
    }

    // Sends to every player within 512 blocks of the given point
    private static void send(class_3218 world, class_243 near, class_2960 id,
                             Consumer<class_2540> writer) {
        for (class_3222 viewer : world.method_18456()) {
            // 262_144 is 512 squared, compared with a squared distance; each viewer gets a freshly
            // written buffer because writer runs once per viewer.
            if (viewer.method_5707(near) < 262_144) {
                class_2540 buf = PacketByteBufs.create(); writer.accept(buf);
                ServerPlayNetworking.send(viewer, id, buf);
            }
        }
    }

    /**
     * A moving bomb whose position advances from origin along a unit direction by speed per tick
     * up to range. shapeOwner is used as raycast context when the owner cannot be found in the
     * world.
     */
    private static final class Bomb {
        final class_3218 world; final UUID id, owner; final class_243 origin, direction; final long castStarted, started;
        final class_1657 shapeOwner; final double radius, speed, range; int age; class_243 position;
        Bomb(class_3218 world, UUID owner, class_243 position, class_243 direction, double radius, double speed, double range, UUID cast, long began, class_1657 source) {
            this.world = world; this.owner = owner; this.position = position; this.origin = position; this.direction = direction;
            this.radius = radius; this.speed = speed; this.range = range; this.id = cast; this.castStarted = began; this.started = world.method_8510();
            this.shapeOwner = source;
        }
        boolean tick() {
            // The next point is computed from origin and age rather than added to position, so it
            // lands exactly on range at the end; e.g. speed 1.5 and range 64 give 64.5 at age 43,
            // clamped to 64.
            var next = origin.method_1019(direction.method_1021(Math.min(range, ++age * speed)));
            class_243 contact = null; double earliest = Double.MAX_VALUE;
            // Seven sample points, the centre and one at 0.8 radius along each axis direction, are
            // swept from position to next, so walls the centre line would miss still stop the
            // bomb.
            class_243[] offsets = { class_243.field_1353, new class_243(radius * .8,0,0), new class_243(-radius * .8,0,0),
                    new class_243(0,radius * .8,0), new class_243(0,-radius * .8,0), new class_243(0,0,radius * .8), new class_243(0,0,-radius * .8)};
            var caster = world.method_18470(owner);
            for (var offset : offsets) {
                class_243 a = position.method_1019(offset), b = next.method_1019(offset);
                // If any sample's start or end is in an unloaded chunk, or its end lies outside
                // the world border, the bomb detonates where it stands.
                if (!world.method_22340(class_2338.method_49638(a)) || !world.method_22340(class_2338.method_49638(b))
                        || !world.method_8621().method_11952(class_2338.method_49638(b))) { impact(position, position); return true; }
                class_239 hit = world.method_17742(new class_3959(a, b, class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348, caster == null ? shapeOwner : caster));
                // The hit closest to its own ray start wins, compared by squared distance; impact
                // then uses next as centre and that hit as contact.
                if (hit.method_17783() != class_239.class_240.field_1333
                        && hit.method_17784().method_1025(a) < earliest) {
                    earliest = hit.method_17784().method_1025(a); contact = hit.method_17784();
                }
            }
            if (contact != null) { impact(next, contact); return true; }
            // Candidates lie in the box spanning this step grown by radius. SpiritBombMath.closest
            // gives the fraction t of the segment nearest each entity's box centre, and the bomb
            // hits when that point is within radius; e.g. an entity 3 blocks off the path is hit
            // at radius 4.
            class_243 segment = next.method_1020(position);
            for (class_1309 entity : world.method_8390(class_1309.class, new class_238(position, next).method_1014(radius),
                    e -> e.method_5805() && !e.method_5667().equals(owner))) {
                if (entity instanceof class_1657 player
                        && !KiAbilityCombat.playerAllowed(caster, player, BigBangMod.CONFIG.affectPlayers)) continue;
                class_243 rel = entity.method_5829().method_1005().method_1020(position);
                double t = SpiritBombMath.closest(
                        rel.field_1352, rel.field_1351, rel.field_1350,
                        segment.field_1352, segment.field_1351, segment.field_1350);
                if (position.method_1019(segment.method_1021(t)).method_1025(entity.method_5829().method_1005())
                        <= radius * radius) { impact(next, entity.method_19538()); return true; }
            }
            // Reaching range detonates at the final point even when nothing was hit.
            position = next; if (age * speed >= range) { impact(next, next); return true; }
            return false;
        }
        /**
         * Sends the impact packet with up to 24 debris blocks and queues a Crater when
         * destroyTerrain is on. It then damages and knocks back living entities other than the
         * owner within spiritCraterRadius + 8 of contact.
         */
        void impact(class_243 centre, class_243 contact) {
            BigBangMod.LOGGER.info("Spirit Bomb impact at {}", contact);
            var c = BigBangMod.CONFIG;
            // Sample surface blocks on a golden-angle spiral around the contact point for client debris
            List<class_2338> fragments = new ArrayList<>(); List<Integer> states = new ArrayList<>();
            // Up to 72 spiral samples, stopping early at 24 fragments; sample distance grows from
            // 1 to nearly 1 + min(radius, 9), so radius 12 reaches about 10 blocks.
            for (int i = 0; i < 72 && fragments.size() < 24; i++) {
                double angle = i * 2.399963, rad = 1 + Math.sqrt(i / 72.0) * Math.min(radius, 9);
                class_2338 top = class_2338.method_49638(contact.method_1031(Math.cos(angle) * rad, 3, Math.sin(angle) * rad));
                // Each column starts 3 blocks above the sample and descends at most 8 blocks,
                // skipping air and blocks with an empty collision shape. An unloaded or
                // out-of-border position ends it empty. The first other block ends it, recorded
                // only if not PROTECTED, not method_31709, and with non-negative method_26214
                // unless destroyUnbreakable is set.
                for (int down = 0; down < 8; down++) {
                    class_2338 pos = top.method_10087(down);
                    if (!world.method_22340(pos) || !world.method_8621().method_11952(pos)) break;
                    var state = world.method_8320(pos);
                    if (state.method_26215() || state.method_26220(world, pos).method_1110()) continue;
                    if (!state.method_26164(BigBangMod.PROTECTED) && !state.method_31709()
                            && (c.destroyUnbreakable || state.method_26214(world,pos) >= 0))
                    { fragments.add(pos); states.add(class_2248.method_9507(state)); }
                    break;
                }
            }
            SpiritBombManager.send(world, centre, BigBangMod.SPIRIT_IMPACT, buf -> {
            buf.method_10797(id); vec(buf, centre); vec(buf, contact); buf.writeDouble(c.spiritCraterRadius);
            stamp(buf, world, id, castStarted, world.method_8510()); buf.method_10804(fragments.size());
            for (int j = 0; j < fragments.size(); j++) { buf.method_10807(fragments.get(j)); buf.method_10804(states.get(j)); }});
            if (c.destroyTerrain) CRATERS.add(new Crater(world, contact, c.spiritCraterRadius));
            var caster = world.method_18470(owner);
            for (var e : world.method_8390(class_1309.class, new class_238(contact, contact).method_1014(c.spiritCraterRadius + 8),
                    e1 -> !e1.method_5667().equals(owner))) {
                if (e instanceof class_1657 player && !KiAbilityCombat.playerAllowed(caster, player, c.affectPlayers)) continue;
                // Linear falloff: gain is 1 at the contact and 0 at spiritCraterRadius + 8, so
                // radius 10 and an entity 9 blocks away give 0.5; box corners beyond that distance
                // are skipped.
                double gain = Math.max(0, 1 - e.method_19538().method_1022(contact) / (c.spiritCraterRadius + 8));
                // When the owner is not in the world, the source comes from method_48831 rather
                // than being tied to the caster.
                if (gain <= 0) continue; var source = caster == null ? world.method_48963().method_48831() : world.method_48963().method_48802(caster);
                // Players go through KiAbilityCombat.ultimate with no gain scaling, while other
                // entities take spiritDamage times gain.
                if (e instanceof class_1657) KiAbilityCombat.ultimate(e, source);
                else KiAbilityCombat.damage(e, source, (float) (c.spiritDamage * gain), id, c.spiritDamage);
                // Knockback points away from contact, 2 × gain horizontally and 0.5 × gain upward,
                // so gain 0.5 gives 1 and 0.25.
                var push = e.method_19538().method_1020(contact).method_1029().method_1021(gain * 2);
                e.method_5762(push.field_1352, .5 * gain, push.field_1350); e.field_6037 = true;
            }
        }
    }

    /**
     * Incremental block remover: a cursor walks x, then z, then the next Y layer through a box
     * around centre. It sets to air the blocks that SpiritBombMath.crater accepts and reports done
     * once every layer is scanned.
     */
    private static final class Crater {
        final class_3218 world; final class_243 centre; final double radius;
        final int minX,maxX,minY,maxY,minZ,maxZ; final int[] layers; int x,y,z,layer; boolean done;
        Crater(class_3218 world, class_243 centre, double radius) {this.world=world;this.centre=centre;this.radius=radius;
            // The box reaches ceil(radius + 4) from the floored centre because the crater edge can
            // extend to radius + 4, e.g. 14 blocks for radius 10. Y is clamped between
            // world.method_31607() and method_31600() - 1.
            int outer=(int)Math.ceil(radius+4);minX=class_3532.method_15357(centre.field_1352)-outer;maxX=class_3532.method_15357(centre.field_1352)+outer;
            minZ=class_3532.method_15357(centre.field_1350)-outer;maxZ=class_3532.method_15357(centre.field_1350)+outer;
            minY=Math.max(world.method_31607(),class_3532.method_15357(centre.field_1351)-outer);
            maxY=Math.min(world.method_31600()-1,class_3532.method_15357(centre.field_1351)+outer);
            // Layers start at the contact height and go down before going up; an empty Y range
            // marks the crater done at once.
            layers=SpiritBombMath.contactFirstLayers(minY,maxY,
                class_3532.method_15357(centre.field_1351)); done=layers.length==0;x=minX;y=done?minY:layers[0];z=minZ;}
        // Clears up to budget blocks per call, scanning layer by layer from the contact height outwards
        boolean tick(int budget) {int changed=0,scanned=0;
            while(!done&&changed<budget&&scanned++<budget*12){class_2338 pos=new class_2338(x,y,z);
                // The cursor advances before any check, so every continue still moves on while pos
                // keeps the block being examined.
                if(++x>maxX){x=minX;if(++z>maxZ){z=minZ;if(++layer>=layers.length)done=true;else y=layers[layer];}}
                if(!SpiritBombMath.crater(pos.method_10263()+.5-centre.field_1352,
                        pos.method_10264()+.5-centre.field_1351,
                        pos.method_10260()+.5-centre.field_1350,radius))continue;
                // Blocks are skipped when unloaded, outside the border, air or PROTECTED, or when
                // method_26214 is negative without destroyUnbreakable.
                if(!world.method_22340(pos)||!world.method_8621().method_11952(pos))continue;var state=world.method_8320(pos);
                if(state.method_26215()||state.method_26164(BigBangMod.PROTECTED)||!BigBangMod.CONFIG.destroyUnbreakable&&state.method_26214(world,pos)<0)continue;
                // Any block entity is removed first, then the block is set to air with flags 18.
                // Only successful changes count against budget, while scanned caps visits at 12
                // times budget so sparse regions still end the call.
                if(state.method_31709())world.method_8544(pos);
                if(world.method_8652(pos,class_2246.field_10124.method_9564(),18))changed++;}
            return done;}
    }
}
