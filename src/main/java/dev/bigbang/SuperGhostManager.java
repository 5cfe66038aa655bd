/*
 * Runs a server-side ghost-swarm ability: a first use of the item creates a Cast in the shared
 * ACTIVE map, keyed by the player's UUID. For the summon window, the ghosts hover in formation. A
 * second use commands them at targets and starts the item cooldown. After that, each tick flies
 * every ghost, resolves hits into explosions and drops the cast once all ghosts are done or the
 * cast becomes invalid. use, tick, cancel and clear all change ACTIVE. After each change, the
 * cast's state is pushed to nearby players as START, UPDATE and END packets.
 */
package dev.bigbang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class SuperGhostManager {
    /**
     * Packet channels: START goes to a player when they first come within range, UPDATE goes on
     * every sync, and END goes when a viewer leaves range or the cast finishes.
     */
    public static final class_2960 START = BigBangMod.id("super_ghost_start");
    public static final class_2960 UPDATE = BigBangMod.id("super_ghost_update");
    public static final class_2960 END = BigBangMod.id("super_ghost_end");

    static final class Ghost {
        /**
         * Ghost state is 0 before its birth tick, 1 once formed and 2 while flying. It is 3 after
         * striking something and 4 after ending without a hit: flight limit passed, no target
         * left, or next position unloaded.
         */
        class_243 head; class_243 velocity = class_243.field_1353; class_243 face; class_1309 target; int state;
        Ghost(class_243 p, class_243 v) { head = p; face = v; }
    }
    static final class Cast {
        /**
         * id tags this cast in packets and damage calls. start is the world time at creation. aim
         * is the look direction captured once and reused for the whole formation. viewers records
         * which players already received START. commanded and lastImpact stay -1 until set.
         */
        final UUID id = UUID.randomUUID(); final class_3222 owner; final class_3218 world; final long start;
        final class_243 anchor, aim; final Ghost[] ghosts = new Ghost[SuperGhostMath.COUNT];
        final Set<UUID> viewers = new HashSet<>(); long commanded = -1; long lastImpact = -1;
        Cast(class_3222 player) { owner = player; world = player.method_51469(); start = world.method_8510(); anchor = player.method_19538(); aim = player.method_5828(1f); for (int i=0;i<ghosts.length;i++) ghosts[i] = new Ghost(player.method_33571(), aim); }
    }
    /**
     * Insertion order means tick visits casts in the order they began; a player can own at most
     * one cast.
     */
    static final Map<UUID, Cast> ACTIVE = new LinkedHashMap<>();

    public static int activeCount() { return ACTIVE.size(); }
    /**
     * True during the first SUMMON ticks and again after command, but false while a formed swarm
     * waits for its command.
     */
    public static boolean casting(UUID id) { Cast c = ACTIVE.get(id); return c != null && (c.world.method_8510()-c.start < SuperGhostMath.SUMMON || c.commanded >= 0); }
    /**
     * Only an entity that owns a cast, is alive, is in the cast's world and is still inside the
     * summon window counts as frozen.
     */
    public static boolean frozen(class_1297 entity) { Cast c=ACTIVE.get(entity.method_5667()); return c!=null && entity.method_5805() && entity.method_37908()==c.world && c.world.method_8510()-c.start<SuperGhostMath.SUMMON; }
    /**
     * While a cast exists, this returns the position recorded when it started rather than the
     * entity's current one.
     */
    public static class_243 anchor(class_1297 entity) { Cast c=ACTIVE.get(entity.method_5667()); return c==null ? entity.method_19538() : c.anchor; }
    public static boolean formation(UUID id) { return ACTIVE.containsKey(id); }
    /**
     * A use while a cast already exists is treated as the command, never a second cast. Otherwise
     * the owner checks, other abilities and the item cooldown can each refuse.
     */
    public static boolean use(class_3222 player) { Cast existing = ACTIVE.get(player.method_5667()); if (existing!=null) return command(existing); if (!player.method_5805() || player.method_7325() || LegendaryAbilities.busy(player) || player.method_7357().method_7904(BigBangMod.SUPER_GHOST)) return false;
        // The concurrency cap is counted through LegendaryAbilities, so this ability competes with
        // the others for the same slots.
        if (LegendaryAbilities.activeCount()>=BigBangMod.CONFIG.maxConcurrentBlasts) { player.method_7353(class_2561.method_43471("message.bigbang100x.busy"), true); return false; }
        // Syncing at once lets nearby players receive START on the same tick the cast is created.
        Cast c = new Cast(player); ACTIVE.put(player.method_5667(), c); player.method_5848(); sync(c); return true;
    }
    /**
     * A miss leaves the cast uncommanded, so the player may use the item again. Targets are dealt
     * round robin: with 3 targets, ghosts 0 to 9 get slots 0,1,2,0,1,2,0,1,2,0. The cooldown
     * starts here, not at summon.
     */
    static boolean command(Cast cast) { if(cast.world.method_8510()-cast.start<SuperGhostMath.SUMMON || cast.commanded>=0 || cast.owner.method_7325() || LegendaryAbilities.busy(cast.owner)) return false; List<class_1309> targets=targets(cast); if(targets.isEmpty()) { cast.owner.method_7353(class_2561.method_43471("message.bigbang100x.super_ghost_miss"), true); return false; } cast.commanded=cast.world.method_8510(); for(int i=0;i<cast.ghosts.length;i++) cast.ghosts[i].target=targets.get(SuperGhostMath.targetSlot(i,targets.size())); cast.owner.method_7357().method_7906(BigBangMod.SUPER_GHOST, BigBangMod.CONFIG.superGhostCooldownTicks); sync(cast); return true; }

    /**
     * Only the two entity types tested here, in loaded positions, other than the owner and still
     * present, can be targeted or damaged. Players must also pass playerAllowed.
     */
    static boolean eligible(Cast cast, class_1309 entity) { return entity!=cast.owner && entity.method_5805() && !entity.method_31481() && !entity.method_7325() && (entity instanceof class_1308 || entity instanceof class_1657) && cast.world.method_22340(entity.method_24515()) && (!(entity instanceof class_1657 p) || KiAbilityCombat.playerAllowed(cast.owner,p,BigBangMod.CONFIG.affectPlayers)); }
    /**
     * Candidates within range are sorted by distance, then by entity id, so ties order stably. A
     * ray from the eye along the look direction picks the nearest entity whose slightly enlarged
     * box it crosses with no block in between. That entity goes first, followed by the nearest
     * others up to COUNT.
     */
    static List<class_1309> targets(Cast cast) { double range=BigBangMod.CONFIG.superGhostRange; class_243 eye=cast.owner.method_33571(), direction=cast.owner.method_5828(1f), end=eye.method_1019(direction.method_1021(range)); List<class_1309> candidates=cast.world.method_8390(class_1309.class, cast.owner.method_5829().method_1014(range), entity->eligible(cast,entity)&&cast.owner.method_5858(entity)<=range*range).stream().sorted(Comparator.<class_1309>comparingDouble(cast.owner::method_5858).thenComparingInt(class_1297::method_5628)).toList(); class_1309 looked=null; double best=Double.POSITIVE_INFINITY; for(class_1309 entity:candidates){ Optional<class_243> hit=entity.method_5829().method_1014(.25).method_992(eye,end); if(hit.isPresent() && eye.method_1025(hit.get())<best){ class_3965 block=cast.world.method_17742(new class_3959(eye,hit.get(),class_3959.class_3960.field_17558,class_3959.class_242.field_1348,cast.owner)); if(block.method_17783()==class_239.class_240.field_1333){looked=entity;best=eye.method_1025(hit.get());}}} List<class_1309> selected=new ArrayList<>(); if(looked!=null)selected.add(looked); for(class_1309 e:candidates){ if(e!=looked && selected.size()<SuperGhostMath.COUNT)selected.add(e);} return selected; }
    /**
     * Checks run in order and return the first failing reason; null keeps the cast alive. The item
     * may be anywhere in the inventory or in the item slot checked by method_6079. A rejoined
     * player becomes a different object, so the identity test catches it.
     */
    static String invalidReason(Cast cast, net.minecraft.server.MinecraftServer server) { if(!cast.owner.method_5805()||cast.owner.method_7325())return "owner unavailable"; if(cast.owner.method_37908()!=cast.world)return "dimension changed"; if(cast.world.method_8510()-cast.start>=SuperGhostMath.EXPIRE)return "expired"; if(!cast.owner.method_31548().method_7379(new class_1799(BigBangMod.SUPER_GHOST))&&!cast.owner.method_6079().method_31574(BigBangMod.SUPER_GHOST))return "item removed"; if(server.method_3760().method_14602(cast.owner.method_5667())!=cast.owner)return "disconnected"; return null; }
    /**
     * Both paths send END to current viewers; clear empties the map only after notifying every
     * cast.
     */
    public static void cancel(UUID id){Cast c=ACTIVE.remove(id); if(c!=null)finish(c);} public static void clear(){for(Cast c:ACTIVE.values())finish(c);ACTIVE.clear();}

    /**
     * An invalid cast is finished and removed through the iterator. An uncommanded cast recomputes
     * formation from the owner's current eye. A commanded one advances each ghost and ends when
     * every ghost is at state 3 or above and more than 26 ticks have passed since the last impact.
     */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        for(var iterator=ACTIVE.values().iterator();iterator.hasNext();){Cast cast=iterator.next(); long age=cast.world.method_8510()-cast.start; if(invalidReason(cast,server)!=null){finish(cast);iterator.remove();continue;}
            // Ghost i is born at tick 5+4i (ghost 9 at 41). The ready message fires exactly at age
            // SUMMON.
            if(cast.commanded<0){for(int i=0;i<cast.ghosts.length;i++){Ghost g=cast.ghosts[i];g.head=SuperGhostMath.formation(cast.owner.method_33571(),cast.aim,i,age);g.face=cast.aim;g.state=age<SuperGhostMath.birth(i)?0:1;} if(age==SuperGhostMath.SUMMON)cast.owner.method_7353(class_2561.method_43471("message.bigbang100x.super_ghost_ready"),true);}
            else{for(int i=0;i<cast.ghosts.length;i++)advance(cast,i); if(Arrays.stream(cast.ghosts).allMatch(g->g.state>=3)&&cast.world.method_8510()-cast.lastImpact>26){finish(cast);iterator.remove();continue;}}
            sync(cast);
        }
    }
    /**
     * Launches stagger by 3 ticks per ghost: ghost 4 starts moving 12 ticks after command, and a
     * negative age leaves it in place.
     */
    static void advance(Cast cast,int index){advance(cast,index,(int)(cast.world.method_8510()-cast.commanded)-SuperGhostMath.launchDelay(index));}
    /**
     * A lost or out-of-range target is replaced using the same slot rule. Steering aims at 55% of
     * the target's height. The step from head to next is swept: a block hit sets the first
     * contact. Any eligible entity whose box, enlarged by 0.35, contains head, is crossed or
     * contains next can claim a nearer contact. The nearest contact wins and explodes, even if it
     * is not the target.
     */
    static void advance(Cast cast,int index,int age){Ghost g=cast.ghosts[index]; if(g.state>=3||age<0)return; if(age>SuperGhostMath.FLIGHT_LIMIT){g.state=4;cast.lastImpact=cast.world.method_8510();return;} if(g.target==null||!eligible(cast,g.target)||cast.owner.method_5858(g.target)>BigBangMod.CONFIG.superGhostRange*BigBangMod.CONFIG.superGhostRange){List<class_1309> list=targets(cast);g.target=list.isEmpty()?null:list.get(SuperGhostMath.targetSlot(index,list.size()));} if(g.target==null){g.state=4;cast.lastImpact=cast.world.method_8510();return;} g.state=2; class_243 target=g.target.method_19538().method_1031(0,g.target.method_17682()*.55,0); g.velocity=SuperGhostMath.steer(g.velocity,g.head,target,index,age); g.face=g.velocity.method_1029(); class_243 next=g.head.method_1019(g.velocity); if(!cast.world.method_22340(class_2338.method_49638(next))){g.state=4;cast.lastImpact=cast.world.method_8510();return;} class_3965 block=cast.world.method_17742(new class_3959(g.head,next,class_3959.class_3960.field_17558,class_3959.class_242.field_1348,cast.owner)); class_243 contact=block.method_17783()==class_239.class_240.field_1333?null:block.method_17784(); double best=contact==null?Double.POSITIVE_INFINITY:g.head.method_1025(contact); for(class_1309 victim:cast.world.method_8390(class_1309.class,new class_238(g.head,next).method_1014(.35),e->eligible(cast,e))){class_238 b=victim.method_5829().method_1014(.35);class_243 hit=b.method_1006(g.head)?g.head:b.method_992(g.head,next).orElse(b.method_1006(next)?next:null);if(hit!=null&&g.head.method_1025(hit)<best){best=g.head.method_1025(hit);contact=hit;}} if(contact!=null){g.head=contact;g.state=3;cast.lastImpact=cast.world.method_8510();explode(cast,g.head);}else g.head=next; }
    /**
     * Damage scales by 1 - 0.7·d/3.8, from full at the center to 30% at the edge. For example, d =
     * 1.9 gives 0.65. A block hit counts as cover only if it lies more than 0.5 from the victim's
     * center. The sample ray starts 0.1 toward the victim. Players take rapidDamage at min(3,
     * damage/30) per hit. Knockback is 0.75·(1 - d/r), with at least 0.12 upward.
     */
    private static void explode(Cast cast,class_243 point){double radius=3.8; for(class_1309 victim:cast.world.method_8390(class_1309.class,new class_238(point,point).method_1014(radius),entity->eligible(cast,entity))){class_243 mass=victim.method_19538().method_1031(0,victim.method_17682()*.5,0);double distance=mass.method_1022(point); if(distance>radius)continue; class_243 sampleStart=point.method_1019(mass.method_1020(point).method_1029().method_1021(.1)); class_3965 shield=cast.world.method_17742(new class_3959(sampleStart,mass,class_3959.class_3960.field_17558,class_3959.class_242.field_1348,cast.owner)); if(shield.method_17783()!=class_239.class_240.field_1333&&shield.method_17784().method_1022(mass)>.5)continue; float amount=BigBangMod.CONFIG.superGhostDamage*(float)(1-distance/radius*.7); if(victim instanceof class_3222)KiAbilityCombat.rapidDamage(victim,cast.world.method_48963().method_48815(cast.owner,cast.owner),Math.min(3f,BigBangMod.CONFIG.superGhostDamage/30f)*(float)(1-distance/radius*.7),cast.id,Math.min(3f,BigBangMod.CONFIG.superGhostDamage/30f)*10f); else KiAbilityCombat.damage(victim,cast.world.method_48963().method_48815(cast.owner,cast.owner),amount,cast.id,BigBangMod.CONFIG.superGhostDamage*10f); class_243 push=mass.method_1020(point).method_1029().method_1021(.75*(1-distance/radius)); victim.method_5762(push.field_1352,Math.max(.12,push.field_1351),push.field_1350); victim.field_6037=true; }}

    /**
     * Players more than 160 blocks from the owner are dropped from viewers and sent END, so they
     * get START again on return. The field order written here is the packet layout: id and
     * commanded, then head, face and a state byte for each ghost.
     */
    private static void sync(Cast cast){for(class_3222 observer:cast.world.method_18456()){if(observer.method_5858(cast.owner)>160.0*160.0){if(cast.viewers.remove(observer.method_5667()))sendEnd(cast,observer);continue;} if(cast.viewers.add(observer.method_5667())){class_2540 b=PacketByteBufs.create();b.method_10797(cast.id);b.method_10797(cast.owner.method_5667());b.writeLong(cast.start);vec(b,cast.aim);ServerPlayNetworking.send(observer,START,b);}class_2540 b=PacketByteBufs.create();b.method_10797(cast.id);b.writeLong(cast.commanded);for(Ghost g:cast.ghosts){vec(b,g.head);vec(b,g.face);b.writeByte(g.state);}ServerPlayNetworking.send(observer,UPDATE,b);}}
    /**
     * END reaches only viewers still in the cast's world. vec writes the three components as
     * doubles.
     */
    private static void finish(Cast cast){for(class_3222 p:cast.world.method_18456())if(cast.viewers.contains(p.method_5667()))sendEnd(cast,p);} private static void sendEnd(Cast cast,class_3222 observer){class_2540 b=PacketByteBufs.create();b.method_10797(cast.id);ServerPlayNetworking.send(observer,END,b);} private static void vec(class_2540 b,class_243 v){b.writeDouble(v.field_1352);b.writeDouble(v.field_1351);b.writeDouble(v.field_1350);}
}
