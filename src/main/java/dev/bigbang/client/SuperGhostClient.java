/*
 * Keeps the client's view of super ghost effects. A START packet creates an Effect with ten Ghost
 * slots, UPDATE packets move each ghost and drive its state, trail and sounds, and END removes the
 * effect. Other client code reads the shared EFFECTS map through local() and casting(). tick()
 * must run every client tick to expire stale effects and drop finished sounds, and clear() resets
 * every shared collection, the ledger and the camera.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.PresentationLedger;
import dev.bigbang.PresentationTimeline;
import dev.bigbang.SuperGhostManager;
import dev.bigbang.SuperGhostMath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1101;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

public final class SuperGhostClient {
  /**
   * Kept in insertion order, so casting() returns the earliest effect added for an owner.
   */
  public static final Map<UUID, Effect> EFFECTS=new LinkedHashMap<>();
  private static final List<FlightSound> SOUNDS=new ArrayList<>();
  private static final PresentationLedger LEDGER=new PresentationLedger();
  /**
   * position() blends previous toward head by world ticks since the last update plus the partial
   * tick, clamped to 0..1: with updated at tick 100, world tick 100 and partial 0.4, the ghost
   * sits 40% of the way; a tick later it sits at head. state 0 means no update has arrived yet,
   * and once state reaches 3 or more it never drops back.
   */
  public static final class Ghost{public class_243 previous=class_243.field_1353,head=class_243.field_1353,face=new class_243(0,0,1);public int state;public long updated,ended=-1;public final Deque<class_243>trail=new ArrayDeque<>();public class_243 position(float d){class_310 c=class_310.method_1551();return previous.method_35590(head,Math.max(0,Math.min(1,c.field_1687.method_8510()-updated+d)));}}
  /**
   * commanded stays -1 until an UPDATE carries a command tick, and the first such tick starts the
   * flight sound.
   */
  public static final class Effect{public final UUID id,owner;public final long started;public final class_243 aim;public final Ghost[]ghosts=new Ghost[10];public long commanded=-1;public boolean launched;
    Effect(UUID id,UUID owner,long start,class_243 aim){this.id=id;this.owner=owner;started=start;this.aim=aim;for(int i=0;i<ghosts.length;i++)ghosts[i]=new Ghost();}
    /**
     * Ticks since the server start tick plus the partial tick, or 0 when no world is loaded.
     */
    public float age(float d){class_310 c=class_310.method_1551();return c.field_1687==null?0:c.field_1687.method_8510()-started+d;}}
  /**
   * Reads three doubles in the order the packets write each vector.
   */
  private static class_243 vec(class_2540 b){return new class_243(b.readDouble(),b.readDouble(),b.readDouble());}
  public static void initialize(){
    CoreShaderRegistrationCallback.EVENT.register(r->r.register(BigBangMod.id("ghost_pearl"),class_290.field_1590,s->SuperGhostRenderer.pearlShader=s));
    BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.SUPER_GHOST,(st,mode,m,v,l,o)->SuperGhostItemRenderer.render(mode,m,v));
    WorldRenderEvents.LAST.register(SuperGhostRenderer::render);
    // Fields are read before execute() so the queued task holds its own values. Effects older than
    // 600 ticks or refused by the ledger are dropped; only effects younger than 60 ticks replay
    // the charge cue and summon sound, which falls back to the field_1353 vector when the owner
    // entity is not loaded.
    ClientPlayNetworking.registerGlobalReceiver(SuperGhostManager.START,(c,h,b,s)->{Effect effect=new Effect(b.method_10790(),b.method_10790(),b.readLong(),vec(b));c.execute(()->{if(c.field_1687==null||effect.age(0)>600||!LEDGER.accept(effect.owner,effect.id,effect.started,0))return;EFFECTS.put(effect.id,effect);if(effect.age(0)<60){CinematicController.charging(effect.owner);if(c.field_1724!=null&&c.field_1724.method_5667().equals(effect.owner))SuperGhostCamera.clear();play(effect,BlastSounds.SG_SUMMON,0.7f,1,c.field_1687.method_18470(effect.owner)==null?class_243.field_1353:c.field_1687.method_18470(effect.owner).method_33571());}});});
    // Reads one position, facing and state byte for each of the ten ghosts. A ghost already at
    // state 3 or more ignores packets with a lower state, so a late packet cannot revive it. On a
    // ghost's first update previous is set to the new point, so it does not slide in from the
    // default vector. State 2 appends to a trail capped at 18 points; entering state 3 plays an
    // impact whose pitch is 0.92+(i%4)*0.047, e.g. ghost 5 gives 0.967.
    ClientPlayNetworking.registerGlobalReceiver(SuperGhostManager.UPDATE,(c,h,b,s)->{UUID id=b.method_10790();long commanded=b.readLong();class_243[]p=new class_243[10];class_243[]f=new class_243[p.length];int[]st=new int[p.length];for(int i=0;i<p.length;i++){p[i]=vec(b);f[i]=vec(b);st[i]=b.readUnsignedByte();}c.execute(()->{Effect e=EFFECTS.get(id);if(e==null||c.field_1687==null)return;if(commanded>=0&&e.commanded<0){if(PresentationTimeline.recentServerCue(c.field_1687.method_8510(),commanded,8))play(e,BlastSounds.SG_COMMAND,0.62f,1,p[0]);FlightSound sound=new FlightSound(e);SOUNDS.add(sound);c.method_1483().method_4873(sound);}if(commanded>=0)e.commanded=commanded;for(int i=0;i<p.length;i++){Ghost g=e.ghosts[i];if(g.state>=3&&st[i]<3)continue;g.previous=g.state==0?p[i]:g.head;g.head=p[i];g.face=f[i];g.updated=c.field_1687.method_8510();if(st[i]==2){g.trail.add(g.head);while(g.trail.size()>18)g.trail.removeFirst();}if(st[i]>=3&&g.state<3){g.ended=c.field_1687.method_8510();if(st[i]==3)play(e,BlastSounds.SG_IMPACT,0.36f,0.92f+(i%4)*0.047f,g.head);}g.state=st[i];}});});
    ClientPlayNetworking.registerGlobalReceiver(SuperGhostManager.END,(c,h,b,s)->{UUID id=b.method_10790();c.execute(()->EFFECTS.remove(id));});
  }
  public static Effect local(){class_310 c=class_310.method_1551();return c.field_1724==null?null:casting(c.field_1724.method_5667());}
  public static Effect casting(UUID owner){return EFFECTS.values().stream().filter(e->e.owner.equals(owner)).findFirst().orElse(null);}
  /**
   * Effects are accepted up to 600 ticks old but kept until 620, or until their owner is no longer
   * loaded in the world.
   */
  public static void tick(class_310 c){if(c.field_1687==null)return;EFFECTS.values().removeIf(e->e.age(0)>620||c.field_1687.method_18470(e.owner)==null);SOUNDS.removeIf(class_1101::method_4793);}
  /**
   * Each flight sound is stopped before the list is cleared, so none keeps playing after the
   * reset.
   */
  public static void clear(class_310 c){for(FlightSound s:SOUNDS)c.method_1483().method_4870(s);SOUNDS.clear();EFFECTS.clear();LEDGER.clear();SuperGhostCamera.clear();}
  /**
   * The caster hears the sound through CinematicAudio; everyone else gets it placed at pos at 1.5
   * times the volume.
   */
  private static void play(Effect e,class_3414 sound,float v,float p,class_243 pos){class_310 c=class_310.method_1551();boolean own=c.field_1724!=null&&c.field_1724.method_5667().equals(e.owner);if(own)CinematicAudio.play(sound,v,p);else c.method_1483().method_4873(new class_1109(sound,class_3419.field_15248,v*1.5f,p,class_5819.method_43047(),pos.field_1352,pos.field_1351,pos.field_1350));}
  /**
   * For the caster the sound sets field_18936 and attenuation field_5478; for others it is placed
   * once at the owner's position. It starts at volume 0.15, and while flying its volume is 0.11
   * plus 0.014 per ghost in state 2, so ten flying ghosts give 0.25. Once the effect is gone or
   * every ghost has reached state 3, it fades from the captured volume over 20 ticks along
   * SuperGhostMath.smooth, e.g. from*(1-smooth(0.5)) at tick 10, then stops.
   */
  private static final class FlightSound extends class_1101{final Effect effect;int fade=-1;float from;FlightSound(Effect e){super(BlastSounds.SG_FLIGHT,class_3419.field_15248,class_5819.method_43047());effect=e;field_5446=true;field_5451=0;field_5442=0.15f;class_310 c=class_310.method_1551();if(c.field_1724!=null&&c.field_1724.method_5667().equals(e.owner)){field_18936=true;field_5440=class_1113.class_1114.field_5478;}else{class_1657 owner=c.field_1687.method_18470(e.owner);if(owner!=null){field_5439=owner.method_23317();field_5450=owner.method_23320();field_5449=owner.method_23321();}}}public boolean method_4785(){return true;}public void method_16896(){class_310 c=class_310.method_1551();if(c.field_1687==null){method_24876();return;}if(fade<0&&(!EFFECTS.containsKey(effect.id)||Arrays.stream(effect.ghosts).allMatch(g->g.state>=3))){fade=0;from=field_5442;}if(fade>=0){field_5442=from*(float)(1-SuperGhostMath.smooth(++fade/20.0));if(fade>=20){field_5446=false;method_24876();}}else{long flying=Arrays.stream(effect.ghosts).filter(g->g.state==2).count();field_5442=0.11f+flying*0.014f;}}}
}
