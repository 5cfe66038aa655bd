/*
 * Keeps the client-side record of each black hole effect, fed by four server packets (start, block
 * batches, progress updates, end) and read by the renderers, camera and sound code. A static tick
 * counter drives every effect's age, and update packets only ever push that age, radius and
 * consumed count forward, so what is on screen never jumps backwards. tick must run once per
 * client tick: it trims arrived fragments, fires the critical and implode sounds once each, drops
 * finished sounds and expires old effects. clear resets everything when the client leaves a world.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.PresentationLedger;
import dev.bigbang.PresentationTimeline;

import java.util.ArrayList;
import java.util.Collection;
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
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

public final class PrettyBlackHoleClient {
  /**
   * Per-effect state; the public fields are read by the renderers and are written only from the
   * client thread through the packet handlers and tick.
   */
  public static final class Effect {
    public final UUID id;
    public final UUID owner;
    public final class_243 centre;
    public final long serverStarted;
    public final int feedTicks;
    public final int cinematicTicks;
    public final int criticalBlocks;
    public final List<Fragment> fragments = new ArrayList<>();
    public float radius = 0.65f;
    public float previousRadius = 0.65f;
    private float radiusAt;
    public int consumed;
    public int phase;
    public long cinematicStarted = -1L;
    private int lastReportedAge = -1;
    public boolean skipped;
    public boolean criticalSound;
    public boolean implodeSound;

    public Effect(UUID id, UUID owner, class_243 centre, long serverStarted, int feedTicks, int cinematicTicks, int criticalBlocks) {
      // The starting age correction is the server time already elapsed since the effect began, so
      // a client that joins late starts at the matching age instead of zero; a missing world or a
      // negative gap gives zero.
      this.id = id; this.owner = owner; this.centre = centre; this.serverStarted = serverStarted; this.feedTicks = feedTicks; this.cinematicTicks = cinematicTicks; this.criticalBlocks = Math.max(1, criticalBlocks); this.started = clock; var world = class_310.method_1551().field_1687; ageCorrection = world == null ? 0 : Math.max(0, world.method_8510() - serverStarted);
    }

    public float age(float delta) { return clock - started + ageCorrection + delta; }
    private float ageCorrection;
    public float phaseAge(float delta) { return cinematicStarted < 0 ? 0 : clock - cinematicStarted + delta; }
    /**
     * Eases from previousRadius to radius over five ticks after radiusAt; for example radiusAt 100
     * and age 102.5 gives smooth(0.5) = 0.5, halfway between the two.
     */
    public float radius(float delta) { return previousRadius + (radius - previousRadius) * (float)smooth((age(delta) - radiusAt) / 5.0); }
    public final long started;
    private float previousMass;
    /**
     * Capped at 1, and criticalBlocks is at least 1, so there is no division by zero.
     */
    public float mass() { return Math.min(1f, (float)consumed / criticalBlocks); }
    public float visualMass(float delta) { return previousMass + (mass() - previousMass) * (float)smooth((age(delta) - radiusAt) / 5.0); }

    public void update(int amount, float target, int nextPhase, int serverAge, int elapsedPhaseTicks) {
      // Drops late or repeated packets and any that would move the phase backwards.
      if (serverAge <= lastReportedAge || nextPhase < phase) return;
      lastReportedAge = serverAge;
      // Correct against server age, but never snap what the player already sees.
      var currentAge = age(0); var currentRadius = radius(0); var currentMass = visualMass(0);
      // The correction only grows, so age never goes backwards even when the server reports a
      // smaller age.
      ageCorrection += Math.max(0f, serverAge - currentAge);
      previousRadius = currentRadius; radiusAt = age(0); previousMass = currentMass;
      // The radius target is clamped to 0.65..10 and, like consumed, can only grow.
      radius = Math.max(radius, Math.max(0.65f, Math.min(10f, target))); consumed = Math.max(consumed, amount);
      if (nextPhase > phase) {
        // Backdates the phase start by the ticks the server has already spent in it, and marks the
        // critical and implode sounds as played when their moments have passed, so tick does not
        // fire them late.
        phase = nextPhase; cinematicStarted = clock - Math.max(0, elapsedPhaseTicks);
        criticalSound = elapsedPhaseTicks > 4; implodeSound = elapsedPhaseTicks > 214;
      }
    }
  }

  public record Fragment(class_2680 state, class_243 origin, float born, float arrival, int seed) {}
  /**
   * Insertion order matters: local() takes the last matching effect and casting() the first.
   */
  public static final Map<UUID, Effect> EFFECTS = new LinkedHashMap<>(); public static final int MAX_FRAGMENTS = 384;
  private static long clock; private static final List<HoleSound> SOUNDS = new ArrayList<>(); private static final PresentationLedger LEDGER = new PresentationLedger();

  public static Collection<Effect> effects() { return EFFECTS.values(); }
  /**
   * Returns the newest effect owned by the local player, or null without a player or match.
   */
  public static Effect local() { var p=class_310.method_1551().field_1724; return p==null?null:EFFECTS.values().stream().filter(e->e.owner.equals(p.method_5667())).reduce((a,b)->b).orElse(null); }
  public static Effect casting(UUID owner) { return EFFECTS.values().stream().filter(e->e.owner.equals(owner)&&e.phase==0).findFirst().orElse(null); }
  public static boolean active() { var e=local(); return e!=null&&!e.skipped; }
  public static void skip() { var e=local(); if(e!=null)e.skipped=true; PrettyBlackHoleCamera.clear(); }
  public static void clear(class_310 client) { EFFECTS.clear(); for(var s:SOUNDS) client.method_1483().method_4870(s); SOUNDS.clear(); LEDGER.clear(); clock=0; PrettyBlackHoleCamera.clear(); }
  /**
   * The implode sound only plays if it is reached within ticks 210..214 of the phase; past that
   * the flag is set without sound. Effects are dropped 2400 ticks after feed and cinematic time
   * have both run out.
   */
  public static void tick(class_310 client) { if(client.field_1687==null)return; clock++; for(var e:EFFECTS.values()){e.fragments.removeIf(f->e.age(0)>f.arrival()+4);if(e.phase>0&&!e.criticalSound){e.criticalSound=true;if(!e.skipped)sound(e,BlastSounds.PBH_CRITICAL,2,false);}if(e.phase>0&&e.phaseAge(0)>=210&&!e.implodeSound){e.implodeSound=true;if(!e.skipped&&e.phaseAge(0)<=214)sound(e,BlastSounds.PBH_IMPLODE,3,false);} } SOUNDS.removeIf(class_1101::method_4793); EFFECTS.values().removeIf(e->e.age(0)>e.feedTicks+e.cinematicTicks+2400); }

  public static void initialize() {
    CoreShaderRegistrationCallback.EVENT.register(c->c.register(BigBangMod.id("black_hole"),class_290.field_20887,s->PrettyBlackHoleRenderer.shader=s));
    BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.PRETTY_BLACK_HOLE,(stack,mode,matrices,consumers,light,overlay)->PrettyBlackHoleRenderer.renderItem(mode,matrices,consumers));
    WorldRenderEvents.LAST.register(PrettyBlackHoleRenderer::render);
    ClientPlayNetworking.registerGlobalReceiver(BigBangMod.PBH_START, (client, handler, buf, sender) -> {
      // An optional trailing field must carry the marker 1 followed by a dimension id; any other
      // marker drops the whole packet.
      var id=buf.method_10790(); var owner=buf.method_10790(); var centre=new class_243(buf.readDouble(),buf.readDouble(),buf.readDouble()); var started=buf.readLong(); var feed=buf.method_10816(); var cinematic=buf.method_10816(); var critical=buf.method_10816(); class_2960 dimension=null; if(buf.isReadable()){ if(buf.method_10816()!=1)return; dimension=buf.method_10810(); }
      var expectedDimension=dimension; client.execute(() -> {
        // Runs on the client thread; effects from another dimension, or arriving with no world
        // loaded, are ignored.
        if (client.field_1687 == null || (expectedDimension != null && !expectedDimension.equals(client.field_1687.method_27983().method_29177()))) return;
        if (!LEDGER.accept(owner, id, started, 0)) return;
        EFFECTS.put(id, new Effect(id, owner, centre, started, feed, cinematic, critical));
        // The one-shot summon sound needs a recent server cue (window 4); the looping grow sound
        // always starts.
        var effect=EFFECTS.get(id); if(PresentationTimeline.recentServerCue(client.field_1687.method_8510(),started,4)) sound(effect,BlastSounds.PBH_SUMMON,0,false); sound(effect, BlastSounds.PBH_GROW, 1, true);
        if(client.field_1724!=null && owner.equals(client.field_1724.method_5667())){PrettyBlackHoleCamera.clear(); CinematicController.charging(owner);}
      });
    });
    ClientPlayNetworking.registerGlobalReceiver(BigBangMod.PBH_BLOCKS, (client, handler, buf, sender) -> {
      var id=buf.method_10790(); var count=buf.method_10816(); var retained=new ArrayList<FragmentPacket>(Math.min(MAX_FRAGMENTS,count));
      // Every entry is read so the buffer is fully consumed, but only the first MAX_FRAGMENTS are
      // kept.
      for(int i=0;i<count;i++){var pos=buf.readLong(); var raw=buf.method_10816(); var arrival=buf.method_10816(); if(i<MAX_FRAGMENTS)retained.add(new FragmentPacket(pos,raw,arrival));}
      client.execute(() -> {
        var effect=EFFECTS.get(id); if(effect==null)return;
        // At most 2, 4 or 8 fragments per packet depending on visual quality, and never more than
        // the remaining room under MAX_FRAGMENTS.
        int quality=BigBangMod.CONFIG.visualQuality; int emit=Math.min(Math.min(MAX_FRAGMENTS-effect.fragments.size(),retained.size()),quality==0?2:quality==1?4:8);
        // Samples evenly across the batch: with 10 entries and emit 4 the indices are 1, 3, 6 and
        // 8. Air or unknown states and origins already present are skipped, and arrival is kept at
        // least five ticks ahead.
        for(int i=0;i<emit;i++){var f=retained.get(Math.min(retained.size()-1,(int)(((i+.5)*retained.size())/emit)));var state=class_2248.field_10651.method_10200(f.raw());if(state==null||state.method_26215())continue;float n=effect.age(0);float arriveAt=Math.max(n+5,f.arrival());class_243 origin=class_243.method_24953(class_2338.method_10092(f.position()));if(effect.fragments.stream().anyMatch(old->old.origin().equals(origin)))continue;effect.fragments.add(new Fragment(state,origin,n,arriveAt,Long.hashCode(f.position())));
        }
      });
    });
    // The phase-age field is optional and defaults to 0.
    ClientPlayNetworking.registerGlobalReceiver(BigBangMod.PBH_UPDATE, (client, handler, buf, sender) -> { var id=buf.method_10790(); var a=buf.method_10816(); var r=buf.readFloat(); var p=buf.method_10816(); var age=buf.method_10816(); var phaseAge=buf.isReadable()?buf.method_10816():0; client.execute(() -> { var effect=EFFECTS.get(id); if(effect!=null) effect.update(a,r,p,age,phaseAge); }); });
    // If the local player's cinematic is within eight ticks of its end, the orbit overlay is held
    // across the coming dimension change before the effect is removed.
    ClientPlayNetworking.registerGlobalReceiver(BigBangMod.PBH_END, (client, handler, buf, sender) -> { var id=buf.method_10790(); client.execute(()-> { var effect=EFFECTS.get(id); if(effect!=null&&effect==local()&&effect.phase==1&&!effect.skipped&&effect.phaseAge(0)>=effect.cinematicTicks-8)PrettyBlackHoleOrbitRenderer.awaitTransfer(); EFFECTS.remove(id); if(effect!=null)LEDGER.accept(effect.owner,id,effect.serverStarted,3); }); });
  }
  private record FragmentPacket(long position, int raw, int arrival) {}

  /**
   * Smoothstep with its input clamped to 0..1.
   */
  public static double smooth(double v) { v=Math.max(0,Math.min(1,v)); return v*v*(3-2*v); }
  /**
   * True while any tracked sound is unfinished, audible above 0.001 and reported playing by the
   * sound manager.
   */
  public static boolean audioPlaying() { var client=class_310.method_1551(); return SOUNDS.stream().anyMatch(s->!s.method_4793()&&s.method_4781()>.001&&client.method_1483().method_4877(s)); }
  public static void playVoid() { class_310.method_1551().method_1483().method_4873(new class_1109(BlastSounds.PBH_VOID.method_14833(),class_3419.field_15248,.12f,1,class_5819.method_43047(),false,0,class_1113.class_1114.field_5478,0,0,0,true)); }
  /**
   * At most 24 tracked sounds; further requests are silently dropped.
   */
  private static void sound(Effect e, class_3414 event, int phase, boolean loop) { if(SOUNDS.size()>=24)return; var s=new HoleSound(e,event,phase,loop); SOUNDS.add(s); class_310.method_1551().method_1483().method_4873(s); }
  private static final class HoleSound extends class_1101 {
    final Effect effect; final int soundPhase; final long born=clock; int fade=-1; float fadeVolume;
    /**
     * Phase 1 starts nearly silent and fades in on tick. For the owner the sound is relative at
     * the listener with no attenuation, so it does not fade with distance.
     */
    HoleSound(Effect e, class_3414 event, int phase, boolean loop) { super(event,class_3419.field_15248,class_5819.method_43047()); effect=e; soundPhase=phase; field_5446=loop; field_5451=0; field_5442 = phase==0?.48f:phase==1?.001f:phase==2?.4f:.62f; field_5441=1; field_5439=e.centre.field_1352; field_5450=e.centre.field_1351; field_5449=e.centre.field_1350; var local=class_310.method_1551().field_1724; if(local!=null&&local.method_5667().equals(e.owner)){field_18936=true; field_5440=class_1113.class_1114.field_5478; field_5449=field_5450=field_5439=0;} }
    /**
     * Each phase sound has its own lifetime; once any end condition holds, the volume eases from
     * its current value to zero over 12 ticks before stopping. The grow loop fades in over 25
     * ticks and scales with mass: at mass 0.5 it reaches volume 0.26 and pitch 0.94.
     */
    @Override public void method_16896() { boolean end=!EFFECTS.containsValue(effect)||effect.skipped||(soundPhase==1&&effect.phase>0)||(soundPhase==0&&clock-born>=55)||(soundPhase==2&&clock-born>=270)||(soundPhase==3&&clock-born>=64); if(end&&fade<0){fade=0;fadeVolume=field_5442;} if(fade>=0){field_5442=fadeVolume*(float)(1-smooth(++fade/12.0)); if(fade>=12){field_5446=false;method_24876();} return;} if(soundPhase==1){double in=smooth((clock-born)/25.0); field_5442=(float)(in*(.15+.22*effect.mass())); field_5441=.79f+.3f*effect.mass();} }
  }
}
