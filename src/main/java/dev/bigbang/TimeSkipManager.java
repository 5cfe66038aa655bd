/*
 * Runs a server-side timed ability. cast picks a target along the player's view, builds a Cast
 * holding the caster's anchor, the target and up to eight nearby entities, and adds it to a shared
 * static list. Each server tick, tick ages every Cast by world time and drops it when the caster
 * or anchor stops passing its checks. It pins the caster until RETURN and the held entities during
 * the TimeSkipMath.held window, then applies damage and knockback once at RETURN. Nearby players
 * learn of each cast through START, UPDATE and STOP packets, with a per-cast viewer set so START
 * goes to each player once. Other code queries the list through casting, reserves, frozen and
 * anchor.
 */
package dev.bigbang;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.server.MinecraftServer;

public final class TimeSkipManager {
    /**
     * Packet channel ids: START carries the full cast state, UPDATE carries the id and the latched
     * contact point, and STOP carries only the id.
     */
    public static final class_2960 START = BigBangMod.id("time_skip_start");
    public static final class_2960 UPDATE = BigBangMod.id("time_skip_update");
    public static final class_2960 STOP = BigBangMod.id("time_skip_stop");
    /**
     * Unsynchronized list of live casts across all worlds; entries are added by cast and removed
     * by tick, cancel or clear, each of which sends STOP before removal.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>();
    /**
     * Snapshot of an entity's pose; capture runs again when the freeze latches, so pinning uses
     * the pose at freeze time rather than at cast time.
     */
    static final class Held {
        final class_1309 entity; class_243 pos; float yaw,pitch;
        Held(class_1309 e){entity=e;capture();}
        void capture(){pos=entity.method_19538();yaw=entity.method_36454();pitch=entity.method_36455();}
    }
    static final class Cast {
        final UUID id=UUID.randomUUID(); final class_3222 owner; final class_3218 world; final class_1309 target;
        final class_243 anchor,aim; class_243 contact; final long start; final List<Held> held=new ArrayList<>(); final Set<UUID> viewers=new HashSet<>();
        boolean resolved,latched;
        /**
         * The target is always held[0]. anchor is the caster's position at cast and aim is the
         * unit look vector. contact sits 55% up the target's height, so a 1.8-tall target gives an
         * offset of 0.99 above its position.
         */
        Cast(class_3222 p,class_1309 target){owner=p;world=p.method_51469();this.target=target;if(target instanceof class_3222)KiAbilityCombat.fighter(target,id);anchor=p.method_19538();aim=class_243.method_1030(p.method_36455(),p.method_36454()).method_1029();contact=target.method_19538().method_1031(0,target.method_17682()*.55,0);start=world.method_8510();held.add(new Held(target));
            // Up to eight visible entities close to the target are frozen along with it
            for(class_1309 e:world.method_8390(class_1309.class,target.method_5829().method_1014(5),e->e!=target&&eligible(p,e)&&!LegendaryAbilities.reserved(e)))if(held.size()<8&&e.method_5858(target)<25&&p.method_6057(e))held.add(new Held(e));}
        /**
         * Ticks since cast; a negative age ends the cast in tick and makes frozen skip it.
         */
        long age(){return world.method_8510()-start;}
    }
    public static boolean casting(UUID owner){return active(owner)!=null;}
    /**
     * Linear scan matching the caster's UUID; returns the first match or null.
     */
    static Cast active(UUID owner){return ACTIVE.stream().filter(c->c.owner.method_5667().equals(owner)).findFirst().orElse(null);}
    public static int activeCount(){return ACTIVE.size();} public static int jobs(){return 0;}
    /**
     * Counts from age 0 up to RETURN, including the lead-in before FREEZE. frozen, by contrast,
     * reports held entities only inside the held window.
     */
    public static boolean reserves(class_1297 e){return ACTIVE.stream().anyMatch(c->c.world==e.method_37908()&&c.age()<TimeSkipMath.RETURN&&c.held.stream().anyMatch(h->h.entity==e));}
    /**
     * The caster counts from age 0 to RETURN, but held entities count only between FREEZE and
     * RETURN and only while still eligible.
     */
    public static boolean frozen(class_1297 e){if(!e.method_5805()||e.method_37908().field_9236)return false;for(Cast c:ACTIVE)if(e.method_37908()==c.world){long a=c.age();if(a<0||a>=TimeSkipMath.RETURN)continue;if(c.owner==e)return true;if(TimeSkipMath.held(a))for(Held h:c.held)if(h.entity==e&&eligible(c.owner,h.entity))return true;}return false;}
    /**
     * Takes the first cast in the same world that lists the entity, with no age check, and
     * otherwise returns the entity's current position.
     */
    public static class_243 anchor(class_1297 e){for(Cast c:ACTIVE)if(c.world==e.method_37908()){if(c.owner==e)return c.anchor;for(Held h:c.held)if(h.entity==e)return h.pos;}return e.method_19538();}
    /**
     * tick and resolve recheck this gate. A held entity that stops qualifying is released and
     * takes no damage, while the target failing it before RETURN ends the whole cast.
     */
    private static boolean eligible(class_3222 p,class_1309 e){return e!=p&&e.method_5805()&&!e.method_31481()&&!e.method_7325()&&!e.method_5655()&&!p.method_5722(e)&&(e instanceof class_1308||e instanceof class_1657)&&p.method_37908()==e.method_37908()&&p.method_51469().method_22340(e.method_24515())&&p.method_37908().method_8621().method_11952(e.method_24515())&&(!(e instanceof class_1321 t)||!p.method_5667().equals(t.method_6139()))&&(!(e instanceof class_1657 player)||KiAbilityCombat.playerAllowed(p,player,BigBangMod.CONFIG.affectPlayers));}
    // Picks the eligible entity closest to the look ray, not past the first block hit
    public static class_1309 target(class_3222 p){class_243 o=p.method_33571(),a=class_243.method_1030(p.method_36455(),p.method_36454()),e=o.method_1019(a.method_1021(BigBangMod.CONFIG.timeSkipRange));class_3965 hit=p.method_37908().method_17742(new class_3959(o,e,class_3959.class_3960.field_17558,class_3959.class_242.field_1348,p));double max=o.method_1022(hit.method_17784());class_1309 best=null;double rank=Double.POSITIVE_INFINITY;for(class_1309 candidate:p.method_37908().method_8390(class_1309.class,p.method_5829().method_1014(BigBangMod.CONFIG.timeSkipRange),e2->eligible(p,e2)&&!LegendaryAbilities.reserved(e2))){class_243 d=candidate.method_19538().method_1031(0,candidate.method_17682()*.55,0).method_1020(o);double along=d.method_1026(a),off=d.method_1020(a.method_1021(along)).method_1033(),score=off*5+along*.1;if(along>0&&along<=max+.5&&d.method_1027()<=BigBangMod.CONFIG.timeSkipRange*BigBangMod.CONFIG.timeSkipRange&&off<=Math.max(1,along*.07)&&p.method_6057(candidate)&&score<rank){best=candidate;rank=score;}}return best;}
    /**
     * Any failed precondition returns false with no side effects; a miss only sends the
     * time_skip_miss message. On success the caster gets START immediately instead of on the next
     * tick.
     */
    public static boolean cast(class_3222 p){if(!p.method_5805()||p.method_7325()||LegendaryAbilities.busy(p)||p.method_7357().method_7904(BigBangMod.TIME_SKIP)||LegendaryAbilities.activeCount()>=BigBangMod.CONFIG.maxConcurrentBlasts)return false;class_1309 target=target(p);if(target==null){p.method_7353(class_2561.method_43471("message.bigbang100x.time_skip_miss"),true);return false;}p.method_5848();Cast c=new Cast(p,target);ACTIVE.add(c);p.method_7357().method_7906(BigBangMod.TIME_SKIP,BigBangMod.CONFIG.timeSkipCooldownTicks);syncViewers(c);return true;}
    /**
     * Removal goes through the iterator so entries can be dropped in place. finish sends STOP
     * before each removal.
     */
    public static void tick(net.minecraft.server.MinecraftServer server){Iterator<Cast> it=ACTIVE.iterator();while(it.hasNext()){Cast c=it.next();long a=c.age();if(a<0||a>TimeSkipMath.END||!c.owner.method_5805()||c.owner.method_7325()||c.owner.method_37908()!=c.world||server.method_3760().method_14602(c.owner.method_5667())!=c.owner||!c.world.method_22340(class_2338.method_49638(c.anchor))||!c.world.method_8621().method_11952(class_2338.method_49638(c.anchor))){finish(c);it.remove();continue;}
            // Before RETURN the target must stay within the squared range times 1.6 of the anchor;
            // with range 32 that is 1638.4, about 40.5 blocks.
            if(a<TimeSkipMath.RETURN&&(!eligible(c.owner,c.target)||c.target.method_5707(c.anchor)>BigBangMod.CONFIG.timeSkipRange*BigBangMod.CONFIG.timeSkipRange*1.6)){finish(c);it.remove();continue;}
            // On the first frozen tick, positions are locked and viewers get the final contact point
            if(a<10)c.contact=c.target.method_19538().method_1031(0,c.target.method_17682()*.55,0);if(TimeSkipMath.held(a)&&!c.latched){c.latched=true;for(Held h:c.held)h.capture();c.contact=c.target.method_19538().method_1031(0,c.target.method_17682()*.55,0);for(class_3222 viewer:c.world.method_18456())if(c.viewers.contains(viewer.method_5667())){class_2540 b=PacketByteBufs.create();b.method_10797(c.id);vec(b,c.contact);ServerPlayNetworking.send(viewer,UPDATE,b);}}
            // Runs after the latch, so a player entering range on that tick receives START with
            // the latched contact.
            syncViewers(c);
            // The caster is pinned to the anchor but keeps its current angles.
            if(a<TimeSkipMath.RETURN)hold(c.owner,c.anchor,c.owner.method_36454(),c.owner.method_36455(),c.world);
            // Held entities get their captured angles reapplied, unlike the caster.
            if(TimeSkipMath.held(a))for(Held h:c.held)if(eligible(c.owner,h.entity))hold(h.entity,h.pos,h.yaw,h.pitch,c.world);
            // resolved makes the damage run once, although the cast keeps ticking until END.
            if(a>=TimeSkipMath.RETURN&&!c.resolved){c.resolved=true;resolve(c);}}}
    /**
     * The target takes the full configured damage and other eligible held entities take 22% of it,
     * so 40 becomes 8.8. The push uses x and z of the unit vector from the anchor, so any vertical
     * offset shrinks the horizontal push.
     */
    private static void resolve(Cast c){for(Held h:c.held){if(!eligible(c.owner,h.entity))continue;class_1309 e=h.entity;float dmg=e==c.target?BigBangMod.CONFIG.timeSkipDamage:BigBangMod.CONFIG.timeSkipDamage*.22f;KiAbilityCombat.damage(e,c.world.method_48963().method_48815(c.owner,c.owner),dmg,c.id,BigBangMod.CONFIG.timeSkipDamage);class_243 d=e.method_19538().method_1020(c.anchor).method_1029();e.method_5762(d.field_1352*1.1,.32,d.field_1350*1.1);e.field_6037=true;}}
    /**
     * Velocity and field_6017 are reset on every call. A teleport happens only beyond a squared
     * distance of 1e-4 (0.01 blocks), through field_13987 for players and directly for other
     * entities.
     */
    private static void hold(class_1297 e,class_243 pos,float yaw,float pitch,class_3218 world){if(e.method_37908()!=world||!world.method_22340(class_2338.method_49638(pos))||!world.method_8621().method_11952(class_2338.method_49638(pos)))return;e.method_18799(class_243.field_1353);e.field_6017=0;if(e.method_19538().method_1025(pos)>1.0E-4)if(e instanceof class_3222 player)player.field_13987.method_14363(pos.field_1352,pos.field_1351,pos.field_1350,yaw,pitch);else e.method_5808(pos.field_1352,pos.field_1351,pos.field_1350,yaw,pitch);e.field_6037=true;}
    /**
     * Removes every cast owned by that UUID, not just the first.
     */
    public static void cancel(UUID owner){Iterator<Cast> it=ACTIVE.iterator();while(it.hasNext()){Cast c=it.next();if(c.owner.method_5667().equals(owner)){finish(c);it.remove();}}}
    public static void clear(){for(Cast c:ACTIVE)finish(c);ACTIVE.clear();}
    /**
     * Uses squared distance against 32400, which is 180 blocks. Players leaving that range get
     * STOP and are dropped from the set, so coming back sends START again.
     */
    private static void syncViewers(Cast c){for(class_3222 viewer:c.world.method_18456()){if(viewer.method_5858(c.owner)<180*180){if(c.viewers.add(viewer.method_5667())){class_2540 b=PacketByteBufs.create();b.method_10797(c.id);b.method_10797(c.owner.method_5667());b.writeLong(c.start);b.method_10804(c.target.method_5628());vec(b,c.anchor);vec(b,c.aim);vec(b,c.contact);b.writeFloat(c.target.method_17682());b.method_10804(c.held.size());for(Held h:c.held){b.method_10804(h.entity.method_5628());b.method_10797(h.entity.method_5667());}ServerPlayNetworking.send(viewer,START,b);}}else if(c.viewers.remove(viewer.method_5667()))sendStop(c,viewer);}}
    /**
     * Sends to every player in the world, including players never added to viewers.
     */
    private static void finish(Cast c){for(class_3222 viewer:c.world.method_18456())sendStop(c,viewer);}
    private static void sendStop(Cast c,class_3222 viewer){class_2540 b=PacketByteBufs.create();b.method_10797(c.id);ServerPlayNetworking.send(viewer,STOP,b);}
    /**
     * Writes the three coordinate fields in a fixed order that readers must match.
     */
    private static void vec(class_2540 b,class_243 p){b.writeDouble(p.field_1352);b.writeDouble(p.field_1351);b.writeDouble(p.field_1350);}
}
