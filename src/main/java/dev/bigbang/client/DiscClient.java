/*
 * Holds the client-side state of the disc ability: charges keyed by owner, capped lists of shots
 * and hits, and the sounds it has started. Four network receivers read their packet fields, then
 * apply them on the client thread. They drop cues from another dimension, stale cues and repeats
 * that the ledger rejects. tick() expires entries, finds when the local player's shot passes the
 * space threshold and starts the orbital sounds. The camera, the HUD and the renderers read
 * localCharge() and localShot().
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.DiscMath;
import dev.bigbang.PresentationLedger;
import dev.bigbang.PresentationTimeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1101;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

public final class DiscClient {
  /**
   * cast identifies one particular cast, so cancels and throws can be matched to the charge they
   * belong to.
   */
  public record Charge(UUID owner,long start,int duration,double radius,UUID cast){
    public Charge(UUID o,long s,int d,double r){this(o,s,d,r,UUID.randomUUID());}
    /**
     * Share of the duration elapsed, including the partial tick, clamped to 0..1; duration is
     * raised to at least 1 to avoid dividing by zero. Example: start 100, duration 40, now 120,
     * delta 0.5 gives 20.5/40 ≈ 0.51.
     */
    public double progress(float delta){return Math.max(0,Math.min(1,(now()-start+delta)/Math.max(1,duration)));}
    public class_243 centre(float delta){var p=class_310.method_1551().field_1687.method_18470(owner);return p==null?class_243.field_1353:p.method_30950(delta).method_1031(0,2.65,0).method_1019(DiscMath.frame(p.method_5828(delta)).side().method_1021(-.3));}
  }
  /**
   * start is the flight start and castStarted the cast start (note the constructor's c,f order).
   * orbit stays -1 until tick() finds the crossing tick. lunarSound makes sure the moon cue fires
   * at most once.
   */
  public static final class Shot{final UUID id,owner;final class_243 origin,aim;final double radius,speed,range;final long start,castStarted;long orbit=-1;boolean lunarSound;Shot(UUID i,UUID o,class_243 ori,class_243 a,double r,double s,double g){this(i,o,ori,a,r,s,g,now(),now());}Shot(UUID i,UUID o,class_243 ori,class_243 a,double r,double s,double g,long c,long f){id=i;owner=o;origin=ori;aim=a;radius=r;speed=s;range=g;start=f;castStarted=c;}public double age(float delta){return Math.max(0,now()-start+delta);}public class_243 centre(float delta){return DiscMath.centre(origin,aim,age(delta)*speed,speed);}public double spaceAge(float delta){return orbit<0?-1:now()-orbit+delta;}}
  public record Hit(class_243 centre,class_243 aim,float width,long start){}
  public static final Map<UUID,Charge> CHARGES=new HashMap<>();
  public static final List<Shot> SHOTS=new ArrayList<>();
  public static final List<Hit> HITS=new ArrayList<>();
  private static final List<DiscSound> SOUNDS=new ArrayList<>();
  private static final PresentationLedger LEDGER=new PresentationLedger();
  /**
   * Keys have the form cast:target, and insertion order lets the oldest be evicted first.
   */
  private static final LinkedHashSet<String> SEEN_HITS=new LinkedHashSet<>();
  private final record Stamp(String dimension,UUID owner,UUID cast,long began,long phase){}
  /**
   * Reads the optional trailer in this order: dimension, owner, cast, start tick, phase tick. It
   * returns null when the buffer is exhausted or the version is not 1; with a null stamp, handlers
   * use local time and skip the dimension and freshness checks.
   */
  private static Stamp stamp(class_2540 b){if(!b.isReadable())return null;int version=b.method_10816();if(version!=1)return null;return new Stamp(b.method_10810().toString(),b.method_10790(),b.method_10790(),b.readLong(),b.readLong());}
  private static boolean valid(class_310 mc,Stamp s){return mc.field_1687!=null&&(s==null||mc.field_1687.method_27983().method_29177().toString().equals(s.dimension));}
  /**
   * Gates only the sounds, so a late packet still restores visuals but stays silent.
   */
  private static boolean fresh(Stamp s){return s==null||PresentationTimeline.recentServerCue(now(),s.phase,4);}
  /**
   * World time in ticks; 0 when no world is loaded.
   */
  static long now(){var l=class_310.method_1551().field_1687;return l==null?0:l.method_8510();}
  private static class_243 vec(class_2540 b){return new class_243(b.readDouble(),b.readDouble(),b.readDouble());}
  public static void initialize(){
    CoreShaderRegistrationCallback.EVENT.register(registry->registry.register(BigBangMod.id("disc"),class_290.field_20887,shader->DiscRenderer.shader=shader));
    CoreShaderRegistrationCallback.EVENT.register(registry->registry.register(BigBangMod.id("disc_orbit"),class_290.field_1585,shader->DiscOrbitRenderer.shader=shader));
    BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.DESTRUCTO_DISC,(stack,mode,poseStack,buffers,light,overlay)->AbilityItemModels.render(4,mode,poseStack,buffers));
    WorldRenderEvents.LAST.register(DiscRenderer::render);
    // The orbit overlay is drawn every frame. The charge bar below it is 144 px wide, sits 48 px
    // below the screen centre, fills by progress and shows a percentage; it is skipped when there
    // is no local charge or the options flag is set.
    HudRenderCallback.EVENT.register((g,d)->{DiscOrbitRenderer.render(g,d);var c=localCharge();var mc=class_310.method_1551();if(c==null||mc.field_1690.field_1842)return;int x=g.method_51421()/2;int y=g.method_51443()/2+48;g.method_25294(x-72,y,x+72,y+4,0xaa251700);g.method_25294(x-72,y,x-72+(int)(144*c.progress(d)),y+4,0xffffd64a);g.method_27534(mc.field_1772,class_2561.method_43469("hud.bigbang100x.disc",(int)(100*c.progress(d))),x,y+11,0xffffedbb);});
    // Fields are read before scheduling; the ledger must accept phase 0. A charge already more
    // than duration+30 ticks old is dropped, the same limit tick() uses.
    ClientPlayNetworking.registerGlobalReceiver(BigBangMod.DISC_CHARGE,(mc,h,b,s)->{UUID owner=b.method_10790();int duration=b.method_10816();double radius=b.readDouble();var cue=stamp(b);mc.execute(()->{if(!valid(mc,cue))return;long began=cue==null?now():cue.began;UUID cast=cue==null?UUID.randomUUID():cue.cast;if(now()-began>duration+30||!LEDGER.accept(owner,cast,began,0))return;CHARGES.put(owner,new Charge(owner,began,duration,radius,cast));CinematicController.charging(owner);if(fresh(cue))sound(owner,BlastSounds.DISC_CHARGE,0,null);});});
    // A stamped cancel must pass the ledger at phase 2. The charge is removed only if its cast
    // matches, so an older cast's cancel cannot end a newer charge.
    ClientPlayNetworking.registerGlobalReceiver(BigBangMod.DISC_CANCEL,(mc,h,b,s)->{UUID owner=b.method_10790();var cue=stamp(b);mc.execute(()->{if(!valid(mc,cue)||cue!=null&&!LEDGER.accept(owner,cue.cast,cue.began,2))return;var charge=CHARGES.get(owner);if(charge!=null&&(cue==null||charge.cast.equals(cue.cast)))CHARGES.remove(owner);});});
    // The shot id doubles as the cast id for both the ledger and charge removal. A throw older
    // than the lifetime max(range, threshold)/speed+240 ticks is dropped (range 300, speed 3 gives
    // 340). The looping flight sound starts for other owners, or for the local owner while the
    // disc is still inside the threshold.
    ClientPlayNetworking.registerGlobalReceiver(BigBangMod.DISC_THROW,(mc,h,b,s)->{UUID id=b.method_10790(),owner=b.method_10790();class_243 origin=vec(b),aim=vec(b);double radius=b.readDouble(),speed=b.readDouble(),range=b.readDouble();var cue=stamp(b);mc.execute(()->{if(!valid(mc,cue))return;long began=cue==null?now():cue.began;long flight=cue==null?now():cue.phase;if(!LEDGER.accept(owner,id,began,1))return;var charge=CHARGES.get(owner);if(charge!=null&&(cue==null||charge.cast.equals(id)))CHARGES.remove(owner);if(now()-flight>Math.max(range,DiscMath.spaceThreshold(mc.field_1690.method_42503().method_41753()))/speed+240)return;var shot=new Shot(id,owner,origin,aim,radius,speed,range,began,flight);if(SHOTS.size()>=64)SHOTS.remove(0);SHOTS.add(shot);if(fresh(cue))sound(owner,BlastSounds.DISC_THROW,1,shot);if(mc.field_1724==null||!owner.equals(mc.field_1724.method_5667())||shot.centre(0).method_1025(mc.field_1724.method_33571())<=Math.pow(DiscMath.spaceThreshold(mc.field_1690.method_42503().method_41753()),2))sound(owner,BlastSounds.DISC_FLIGHT,2,shot);});});
    // The target UUID is only present after a stamp. Hits older than 18 ticks are ignored, the
    // same expiry tick() uses. Stamped hits are de-duplicated per cast and target, keeping at most
    // 128 keys.
    ClientPlayNetworking.registerGlobalReceiver(BigBangMod.DISC_HIT,(mc,handler,b,s)->{class_243 centre=vec(b),aim=vec(b);float width=b.readFloat();var cue=stamp(b);UUID target=cue==null?null:b.method_10790();mc.execute(()->{if(!valid(mc,cue))return;long hit=cue==null?now():cue.phase;if(now()-hit>18)return;if(cue!=null){String key=cue.cast+":"+target;if(!SEEN_HITS.add(key))return;while(SEEN_HITS.size()>128){var iterator=SEEN_HITS.iterator();iterator.next();iterator.remove();}}if(HITS.size()>=64)HITS.remove(0);HITS.add(new Hit(centre,aim,width,hit));if(fresh(cue))mc.method_1483().method_4873(new class_1109(BlastSounds.DISC_SLICE,class_3419.field_15248,.32f,1,class_5819.method_43047(),centre.field_1352,centre.field_1351,centre.field_1350));});});
  }
  public static Charge localCharge(){var p=class_310.method_1551().field_1724;return p==null?null:CHARGES.get(p.method_5667());}
  /**
   * The reduce keeps the last match, so this returns the newest shot the local player owns.
   */
  public static Shot localShot(){var p=class_310.method_1551().field_1724;return p==null?null:SHOTS.stream().filter(s->s.owner.equals(p.method_5667())).reduce((a,b)->b).orElse(null);}
  /**
   * True while charging or within 16 ticks of a throw.
   */
  public static boolean posing(UUID id){return CHARGES.containsKey(id)||SHOTS.stream().anyMatch(s->s.owner.equals(id)&&s.age(0)<16);}
  /**
   * Sounds are stopped before the lists are emptied, because the list is the only handle to them.
   */
  public static void clear(class_310 mc){for(var s:SOUNDS)mc.method_1483().method_4870(s);SOUNDS.clear();CHARGES.clear();SHOTS.clear();HITS.clear();LEDGER.clear();SEEN_HITS.clear();DiscCamera.clear();}
  /**
   * Expires charges whose owner is gone or which are past duration+30 ticks, and hits older than
   * 18 ticks. For the local player's shot, orbit becomes the first tick beyond the threshold; the
   * space cue plays only if that tick is within 4 ticks of now. The moon cue is marked once at 76
   * space ticks and played only if under 4 ticks late. Shots end 240 ticks after orbit, or at
   * their flight lifetime, and finished sounds are pruned.
   */
  public static void tick(class_310 mc){if(mc.field_1687==null)return;CHARGES.entrySet().removeIf(e->{var p=mc.field_1687.method_18470(e.getKey());return p==null||now()-e.getValue().start>e.getValue().duration+30;});HITS.removeIf(h->now()-h.start>18);for(var shot:SHOTS){if(mc.field_1724!=null&&shot.owner.equals(mc.field_1724.method_5667())&&shot.orbit<0&&shot.centre(0).method_1025(mc.field_1724.method_33571())>Math.pow(DiscMath.spaceThreshold(mc.field_1690.method_42503().method_41753()),2)){double threshold=Math.pow(DiscMath.spaceThreshold(mc.field_1690.method_42503().method_41753()),2);
    // Binary search for the tick at which the disc crossed the space threshold
    double lo=0,hi=Math.max(1,shot.age(0));for(int i=0;i<24;i++){double mid=(lo+hi)*.5;if(DiscMath.centre(shot.origin,shot.aim,mid*shot.speed,shot.speed).method_1025(mc.field_1724.method_33571())>threshold)hi=mid;else lo=mid;}shot.orbit=shot.start+(long)Math.ceil(hi);if(PresentationTimeline.recentServerCue(now(),shot.orbit,4)&&CinematicController.active()&&BigBangMod.CONFIG.orbitalCutaway)sound(shot.owner,BlastSounds.DISC_SPACE,3,shot);}if(shot.orbit>=0&&shot.spaceAge(0)>=76&&!shot.lunarSound){shot.lunarSound=true;if(shot.spaceAge(0)-76<=4&&CinematicController.active()&&BigBangMod.CONFIG.orbitalCutaway)sound(shot.owner,BlastSounds.DISC_MOON,4,shot);}}SHOTS.removeIf(s->s.orbit>=0?s.spaceAge(0)>240:s.age(0)>Math.max(s.range,DiscMath.spaceThreshold(mc.field_1690.method_42503().method_41753()))/s.speed+240);SOUNDS.removeIf(class_1101::method_4793);}
  /**
   * True if any tracked sound is still reported as playing.
   */
  static boolean audioPlaying(){var mc=class_310.method_1551();return SOUNDS.stream().anyMatch(mc.method_1483()::method_4877);}
  /**
   * Caps tracked sounds at 64 by stopping and evicting the oldest first.
   */
  private static void sound(UUID owner,class_3414 event,int phase,Shot shot){if(SOUNDS.size()>=64)class_310.method_1551().method_1483().method_4870(SOUNDS.remove(0));var instance=new DiscSound(owner,event,phase,shot);SOUNDS.add(instance);class_310.method_1551().method_1483().method_4873(instance);}
  /**
   * By call site, phase 0 is charge, 1 throw, 2 flight loop, 3 space and 4 moon. Only the flight
   * sound repeats. For the local owner the sound switches to the listener-relative mode at zero
   * offset, which later turns off position tracking.
   */
  private static final class DiscSound extends class_1101{final UUID owner;final int phase;final Shot shot;final Charge charge;final long start=now();int fade=-1;float fadeVolume;DiscSound(UUID owner,class_3414 event,int phase,Shot shot){super(event,class_3419.field_15248,class_5819.method_43047());this.owner=owner;this.phase=phase;this.shot=shot;this.charge=CHARGES.get(owner);field_5446=phase==2;field_5451=0;field_5442=phase==0?.4f:phase==4?.65f:.48f;var mc=class_310.method_1551();var player=mc.field_1687==null?null:mc.field_1687.method_18470(owner);if(player!=null){field_5439=player.method_23317();field_5450=player.method_23320();field_5449=player.method_23321();}if(mc.field_1724!=null&&mc.field_1724.method_5667().equals(owner)){field_18936=true;field_5440=class_1113.class_1114.field_5478;field_5439=field_5450=field_5449=0;}}
    /**
     * Charge sounds end when their Charge is replaced, flight sounds when the shot is gone or
     * reaches orbit, and the others after 24, 80 or 160 ticks. Local space sounds also end when
     * the cinematic stops or after 216 space ticks. Ending starts an eased 18-tick fade from the
     * current volume. A charge sound rises from pitch 0.8 to 1.08 and from volume 0.25 to 0.55.
     */
    public void method_16896(){boolean end=phase==0?charge==null||CHARGES.get(owner)!=charge:phase==2?shot==null||shot.orbit>=0||!SHOTS.contains(shot):now()-start>(phase==1?24:phase==3?80:160);if(phase>=3&&field_18936&&(!CinematicController.active()||shot==null||!SHOTS.contains(shot)||shot.spaceAge(0)>216))end=true;if(end&&fade<0){fade=0;fadeVolume=field_5442;field_5446=false;}if(fade>=0){field_5442=fadeVolume*(float)(1-DiscMath.smooth(++fade/18d));if(fade>=18)method_24876();}else if(phase==0){var charge=CHARGES.get(owner);field_5441=.8f+(float)charge.progress(0)*.28f;field_5442=.25f+(float)charge.progress(0)*.3f;}else if(phase==2)field_5442=.4f;if(!field_18936){var mc=class_310.method_1551();var player=mc.field_1687==null?null:mc.field_1687.method_18470(owner);class_243 position=shot==null?player==null?null:player.method_33571():shot.centre(0);if(position!=null){field_5439=position.field_1352;field_5450=position.field_1351;field_5449=position.field_1350;}}}}
}
