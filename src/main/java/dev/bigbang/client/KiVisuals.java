/*
 * Draws ki auras around fighters and short-lived impact effects from the states and impacts that
 * KiClient publishes, once per world render pass. initialize stores the two shaders when they are
 * registered, and render does nothing until both exist. render sorts states nearest-first, draws
 * at most twelve auras, then draws each impact in range, and restores the render state it changed
 * in a finally block. Every drawing pass pairs begin, which picks the shader, sets its Time and
 * Mode uniforms and opens a buffer, with finish, which draws that buffer. Blending alternates
 * between additive for glowing energy and ordinary alpha for dust, the guard shell and shards.
 */
package dev.bigbang.client;

import static dev.bigbang.client.EnergyRenderer.billboard;
import static dev.bigbang.client.EnergyRenderer.lightning;
import static dev.bigbang.client.EnergyRenderer.quad;
import static dev.bigbang.client.EnergyRenderer.ribbon;
import static dev.bigbang.client.EnergyRenderer.ring;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;
import dev.bigbang.client.EnergyRenderer.Frame;

import java.util.ArrayList;
import java.util.Comparator;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_277;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Shared energy renderer.  Converts the published aura states and impacts into
 * camera-facing flames, ribbons, rings, sparks and guard shells, drawn with the
 * ki_flow and ki_surface shaders.
 */
public final class KiVisuals {
    /**
     * Assigned by the registration callback; render checks it and surfaceShader for null before
     * drawing anything.
     */
    public static class_5944 shader;
    public static class_5944 surfaceShader;
    private static final class_277 RESET = new class_277();
    /**
     * Colours are red, green, blue triples in the range 0 to 1, passed to the EnergyRenderer
     * helpers.
     */
    private static final float[] GOLD = {1.0f, .67f, .13f};
    private static final float[] AMBER = {1.0f, .40f, .055f};
    private static final float[] WHITE = {1.0f, .97f, .80f};
    private static final float[] BLUE = {.34f, .79f, 1.0f};
    private static final float[] DUST = {.44f, .36f, .25f};
    private static final double TAU = Math.PI * 2.0;

    public static void initialize() {
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            context.register(BigBangMod.id("ki_flow"), class_290.field_20887, sh -> shader = sh);
            context.register(BigBangMod.id("ki_surface"), class_290.field_20887, sh -> surfaceShader = sh);
        });
    }

    private static class_287 begin(float time, int style) {
        // Styles 0 to 2 go to ki_flow and styles 3 and up to ki_surface; the style is also sent as
        // the Mode uniform, so one shader can vary by style.
        class_5944 sh = style >= 3 ? surfaceShader : shader;
        RenderSystem.setShader(() -> sh);
        sh.method_34582("Time").method_1251(time); sh.method_34582("Mode").method_35649(style);
        class_287 b = class_289.method_1348().method_1349();
        // Each begin opens a new buffer, which must be closed by finish before the next begin.
        b.method_1328(class_293.class_5596.field_27382, class_290.field_20887);
        return b;
    }

    private static void finish(class_287 b) {
        class_286.method_43433(b.method_1326());
    }

    /** Renderer health counters. */
    public static int renderedStates, renderedImpacts;
    /**
     * Longest time any single render call has taken, in nanoseconds; it only grows.
     */
    public static long maximumSubmissionNanos;

    public static void render(WorldRenderContext context) {
        if (shader == null || surfaceShader == null) return;
        // Skips all state changes when KiClient has nothing to draw.
        if (KiClient.STATES.isEmpty() && KiClient.IMPACTS.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        var level = mc.field_1687;
        if (level == null) return;
        long started = System.nanoTime();
        class_4587 matrices = context.matrixStack();
        class_243 camera = context.camera().method_19326();
        matrices.method_22903();
        // Shifts the world origin to the camera, so positions passed below stay in world
        // coordinates.
        matrices.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
        Matrix4f m = matrices.method_23760().method_23761();
        RenderSystem.enableDepthTest();
        // Depth is still tested but not written, so overlapping translucent layers do not hide one
        // another.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        try {
            ArrayList<KiClient.State> states = new ArrayList<>(KiClient.STATES.values());
            // Keys are squared camera distances; a state whose entity is missing gets MAX_VALUE
            // and sorts last.
            states.sort(Comparator.comparingDouble(state -> {
                class_1297 fighter = level.method_8469(state.entityId());
                return fighter == null ? Double.MAX_VALUE : fighter.method_19538().method_1025(camera);
            }));
            int active = 0;
            for (KiClient.State state : states) {
                if (!state.visible()) continue;
                class_1297 fighter = level.method_8469(state.entityId());
                // The owner check rejects an entity id that now resolves to a different entity
                // than the one the state was published for.
                if (fighter == null || !fighter.method_5667().equals(state.owner())
                        || fighter.method_5707(camera) > 9216.0 || active++ >= 12) continue;
                class_243 origin = fighter.method_30950(context.tickDelta());
                boolean firstPerson = fighter == mc.field_1724
                        && mc.field_1690.method_31044().method_31034();
                HakaiClient.Effect erasure = HakaiClient.effect(fighter);
                // With no Hakai effect the aura is fully shown; otherwise it fades as erasure
                // progress rises, through smooth of progress divided by 0.30.
                float presentation = erasure == null ? 1f : (float)(1.0 - KiClient.smooth(
                        erasure.progress(context.tickDelta()) / 0.30));
                aura(state, origin, camera, state.age(context.tickDelta()), m, firstPerson, presentation);
                renderedStates++;
            }
            for (KiClient.Impact impact : KiClient.IMPACTS) {
                float age = impact.age(context.tickDelta());
                // Impacts are drawn for 36 ticks at most, and only with a squared camera distance
                // under 10000; a negative age is also skipped.
                if (!(age >= 0f && age <= 36f && impact.origin().method_1025(camera) < 10000.0)) continue;
                event(impact, age, m, camera);
                renderedImpacts++;
            }
        } finally {
            // Pops the camera translation and puts back the depth, cull, blend and shader settings
            // even if drawing threw.
            matrices.method_22909(); RESET.method_1244();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShader(class_757::method_34541);
            maximumSubmissionNanos = Math.max(maximumSubmissionNanos, System.nanoTime() - started);
        }
    }

    private static void aura(KiClient.State state, class_243 feet, class_243 camera, float age, Matrix4f m, boolean firstPerson, float presentation) {
        // Time in seconds: world ticks plus the partial tick, both divided by 20.
        float time = (float)(class_310.method_1551().field_1687.method_8510() / 20.0)
                + class_310.method_1551().method_1488() / 20f;
        // Charge rises with aura age over roughly 32 ticks; a transforming state ramps over 24
        // instead.
        float charge = (float)KiClient.smooth(age / 32f);
        float publicLevel = state.transforming() ? (float)KiClient.smooth(age / 24f) : charge;
        // The snap is a Gaussian pulse: 1 at age 29, about 0.37 at age 24 or 34, and 0 when the
        // state is not transforming.
        float snap = state.transforming() ? (float)Math.exp(-Math.pow((age - 29f) / 5.0, 2)) : 0f;
        // Guarding fixes intensity at 0.80 and the height at 2.75; otherwise intensity runs from
        // 0.25 to 1 and height grows by up to 1.30 with the level, plus 0.75 at the snap's peak.
        float intensity = state.guarding() ? .80f : .25f + .75f * publicLevel;
        double height = state.guarding() ? 2.75 : 2.10 + 1.30 * publicLevel + snap * .75;
        // In first person most layers drop to 23 percent opacity, so the aura does not cover the
        // player's own view.
        float first = firstPerson ? .23f : 1f;
        first *= presentation; intensity *= presentation;
        class_243 center = feet.method_1031(0, .95, 0); Frame up = new Frame(new class_243(0, 1, 0));
        // 770 and 1 are GL source alpha and GL one, giving additive blending.
        RenderSystem.blendFunc(770, 1);
        var b = begin(time, 0);
        // Visual quality 0 draws 10 flame tongues; any other value draws 18.
        int flames = BigBangMod.CONFIG.visualQuality == 0 ? 10 : 18;
        class_243 view = camera.method_1020(center); double cameraAngle = Math.atan2(view.field_1350, view.field_1352);
        for (int i = 0; i < flames; i++) {
            double a = i * TAU / flames, seed = i * .71;
            double base = height * (.80 + .20 * Math.sin(i * 2.399 + time * 2.1));
            double root = .56 + (i % 3) * .10;
            for (int step = 0; step < 18; step++) {
                double t1 = step / 18.0, t2 = (step + 1) / 18.0;
                class_243 p1 = flame(feet, a, root, base, t1, time, seed);
                class_243 p2 = flame(feet, a, root, base, t2, time, seed);
                class_243 side = new class_243(-Math.sin(a), 0, Math.cos(a));
                double w1 = flameWidth(t1, i), w2 = flameWidth(t2, i);
                // Tongues on the side facing the camera dim to 0.44; those at right angles or on
                // the far side stay at 0.72.
                float depthLight = (float)(.72 - .28 * Math.max(0,
                        Math.cos(a - cameraAngle)));
                // Each of the 18 segments is a quad spanning the flame width along the sideways
                // vector, which lies at right angles to the tongue's radial direction.
                quad(b,m,p1.method_1020(side.method_1021(w1)),p1.method_1019(side.method_1021(w1)),
                        p2.method_1019(side.method_1021(w2)),p2.method_1020(side.method_1021(w2)),
                        (i%3) == 0 ? AMBER : GOLD,
                        (.32f + .15f*snap)*intensity*first*depthLight,0,
                        (float)t1,1,(float)t2);
            }
        }
        finish(b);
        b = begin(time, 1);
        // Nine strands spiral upward and inward in 20 segments each; the sine factor makes each
        // ribbon fade to nothing at both ends.
        for (int strand = 0; strand < 9; strand++) {
            double strandSeed = strand * 2.39996; class_243 last = null;
            for (int step = 0; step <= 20; step++) {
                double t = step / 20.0;
                double a = strandSeed + time * (state.guarding() ? .65 : 1.60) + t * 2.60;
                double radius = (.72 + .23 * Math.sin(t * Math.PI)) * (1 - .53 * t);
                class_243 p = feet.method_1031(Math.cos(a) * radius, t * height,
                        Math.sin(a) * radius);
                if (last != null) ribbon(b, m, last, p,
                        new Frame(camera.method_1020(p)).u, .007 + (strand % 3) * .002,
                        GOLD, .20f * intensity * first * (float)Math.sin(Math.PI * t));
                last = p;
            }
        }
        // Three lightning arcs appear only in third person, and only once intensity passes 0.30.
        if (!firstPerson && intensity > .30) {
            for (int i = 0; i < 3; i++) {
                double a = time * .37 + i * 2.1, radius = .80;
                class_243 lower = feet.method_1031(Math.cos(a) * radius, .20, Math.sin(a) * radius);
                class_243 upper = feet.method_1031(Math.cos(a + .55) * radius, 2.20, Math.sin(a + .55) * radius);
                lightning(b,m,new Frame(camera.method_1020(center)),lower,upper,
                        time * .72f,i + 203,.010,
                        WHITE,.13f*intensity);
            }
        }
        ring(b,m,up,feet.method_1031(0,.035,0),.62+.21*publicLevel,.012,GOLD,.27f*first);
        // When transforming, a white ring starts at age 25, grows 0.23 per tick and fades to
        // nothing 20 ticks later, near age 45.
        if (state.transforming() && age >= 25f) {
            double q=age-25f;
            ring(b,m,up,feet.method_1031(0,.07,0),.60+q*.23,.018+q*.003,WHITE,(float)(.60*Math.max(0,1-q/20.0)));
        }
        finish(b);
        // Soft core glow around the body.
        b = begin(time, 2);
        billboard(b,m,new Frame(camera.method_1020(center)),center,1.20,GOLD,.057f*intensity*first);
        finish(b);
        if (state.guarding() && !firstPerson) {
            // A translucent energy shell marks the guarding posture.
            RenderSystem.defaultBlendFunc();
            b = begin(time, 3); shell(b,m,center,.83,1.18,.67,.060f*presentation); finish(b);
            RenderSystem.blendFunc(770, 1);
            b=begin(time,1);
            for (int ring=0; ring<2; ring++) {
                double y=.37+ring*1.10;
                ring(b,m,up,feet.method_1031(0,y,0),.63,.007,GOLD,.11f);
            }
            finish(b);
        }
        if (!firstPerson) {
            // Dust uses ordinary alpha blending; energy sparks stay additive.
            RenderSystem.defaultBlendFunc();
            b = begin(time, 4);
            for (int i = 0; i < 16; i++) {
                // Dust motes cycle through positions that depend only on time: each starts wide
                // and low and drifts inward and upward, at its brightest halfway through its
                // cycle.
                double cycle = (time * .32 + i * .0618) % 1.0, angle = i * 2.39996 + cycle * 2.2;
                double radius = .38 + (1 - cycle) * 1.75, y = .08 + cycle * 1.10;
                class_243 particle = feet.method_1031(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                billboard(b, m, new Frame(camera.method_1020(particle)), particle,
                        .12 + (i%3) * .035, DUST, (float)(Math.sin(cycle * Math.PI) * .085 * intensity));
            }
            finish(b);
            RenderSystem.blendFunc(770, 1);
            b = begin(time, 2);
            for (int i = 0; i < 22; i++) {
                // Sparks rise higher as the level grows; their opacity ignores intensity and
                // presentation.
                double cycle = (time * .40 + i * .0791) % 1.0, angle = i * 2.39996 + cycle * 1.9;
                double radius = .22 + (1 - cycle) * .98, y = .10 + cycle * (2.80 + publicLevel * .55);
                class_243 particle = feet.method_1031(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                billboard(b, m, new Frame(camera.method_1020(particle)), particle,
                        .012 + (i%3) * .004, (i%4) == 0 ? WHITE : GOLD,
                        (float)(Math.sin(cycle * Math.PI) * .56));
            }
            finish(b);
        }
    }

    private static class_243 flame(class_243 feet, double angle, double root, double height, double t, float time, double seed) {
        // Each tongue bends sideways along its height and narrows toward the tip.
        double sweep = Math.sin(t * 5.0 - time * 3.0f + seed) * .095 * t + Math.sin(t * 11.0 - time * 2.0f + seed) * .034;
        // The radius narrows from root at t=0 to 22 percent of root at t=1.
        double radius = root * (1 - .78 * Math.pow(t, 1.65));
        return feet.method_1031(Math.cos(angle + sweep)*radius, t*height, Math.sin(angle + sweep)*radius);
    }

    private static double flameWidth(double t, int serial) {
        // Width is zero at the tip; at the root it is the base width, 0.19 to 0.32 by serial,
        // times 0.65.
        return (.19 + (serial%3)*.065) * Math.pow(Math.max(0, 1 - t), .58) * (.65 + .65*Math.sin(t*Math.PI));
    }

    private static void shell(class_287 b,Matrix4f m,class_243 c,double rx,double ry,double rz,float a){
        // A 24 by 14 longitude and latitude grid, with texture coordinates running 0 to 1 across
        // both directions.
        int seg=24, rings=14;
        for(int ring=0;ring<rings;ring++) for(int j=0;j<seg;j++){
            double lon=j*TAU/seg,lon2=(j+1)*TAU/seg,lat=ring*Math.PI/rings,lat2=(ring+1)*Math.PI/rings;
            quad(b,m,ellipsoid(c,lon,lat,rx,ry,rz),ellipsoid(c,lon2,lat,rx,ry,rz),
                    ellipsoid(c,lon2,lat2,rx,ry,rz),ellipsoid(c,lon,lat2,rx,ry,rz),GOLD,a,(float)j/seg,(float)ring/rings,(float)(j+1)/seg,(float)(ring+1)/rings);
        }
    }
    private static class_243 ellipsoid(class_243 c,double lon,double lat,double rx,double ry,double rz){
        // Latitude 0 is the top pole, at c plus ry, and latitude pi is the bottom pole.
        return c.method_1031(Math.sin(lat)*Math.cos(lon)*rx,Math.cos(lat)*ry,Math.sin(lat)*Math.sin(lon)*rz);
    }

    private static void event(KiClient.Impact impact, float age, Matrix4f m, class_243 camera) {
        // Time is in seconds for the shader, and fade falls from 1 with the impact's age through
        // smooth of age over 28.
        int kind = impact.kind(); float seconds = age / 20f; float fade = (float)(1 - KiClient.smooth(age / 28f));
        class_243 o = impact.origin(); Frame facing = new Frame(impact.direction()); Frame up=new Frame(new class_243(0,1,0));
        // Kind 0 returns before any blend change or buffer is opened.
        if (kind == 0) return;
        RenderSystem.blendFunc(770, 1);
        var b = begin(seconds, 1);
        if (kind == 1 || kind == 4) {
            // The spiral ribbons thin and fade out over the first 10 ticks, while climbing and
            // widening 0.018 per tick.
            float armed=Math.max(0,1 - age/10f); class_243 c=o.method_1031(0,-.95,0);
            for(int i=0;i<14;i++){double a=i*TAU/14;class_243 last=null;for(int j=0;j<=12;j++){double t=j/12.0,r=(.72-.43*t)*(1+age*.018);class_243 p=c.method_1031(Math.cos(a+t*.8)*r,t*2.7+age*.018,Math.sin(a+t*.8)*r);if(last!=null)ribbon(b,m,last,p,new Frame(camera.method_1020(p)).u,.018*armed,GOLD,.21f*armed*(float)Math.sin(Math.PI*t));last=p;}
            }
        } else if (kind == 2) {
            if(age>=25f){double q=age-25f;ring(b,m,up,o.method_1031(0,-.80,0),.60+q*.27,.024,WHITE,(float)Math.max(0,1-q/14.0));}
        } else if (kind == 3) {
            for(int i=0;i<2;i++)ring(b,m,up,o.method_1031(0,-.85+i*.25,0),.6+age*(.16+i*.025),.022,GOLD,fade*.25f);
        } else if (kind == 5 || kind == 6 || kind == 9) {
            // Kind 9 draws blue, kind 6 draws white with stronger opacity and an extra streak, and
            // kind 5 draws gold.
            boolean perfect=kind==6; float[] color=kind==9?BLUE:perfect?WHITE:GOLD;
            class_243 hit=o.method_1019(impact.direction().method_1021(.58));
            // Three ripples start 2.5 ticks apart, each dimmer by its index plus one, and travel
            // along the impact direction as they grow.
            for(int i=0;i<3;i++){double q=age-i*2.5;if(q<0)continue;ring(b,m,facing,hit.method_1019(impact.direction().method_1021(q*.012)),.11+q*.045,.012+q*.0007,color,fade*(perfect?.85f:.54f)/(i+1));}
            for(int i=0;i<18;i++){double a=i*2.39996;class_243 dir=facing.at(Math.cos(a),Math.sin(a),-.12);class_243 p=hit.method_1019(dir.method_1021(age*(.045+(i%4)*.013)));ribbon(b,m,p,p.method_1019(dir.method_1021(.08+age*.002)),new Frame(camera.method_1020(p)).u,.006+(i%3)*.003,color,fade*.70f);}
            if(perfect){class_243 side=hit.method_1019(facing.u.method_1021(.35+age*.10));class_243 top=hit.method_1019(facing.u.method_1021(.65+age*.11));ribbon(b,m,side,top,facing.v,.040,WHITE,fade*.52f);}
            // This branch closes its ribbon buffer and opens a style 2 buffer, which the shared
            // finish after the chain then draws.
            finish(b);
            b = begin(seconds, 2);
            billboard(b,m,new Frame(camera.method_1020(hit)),hit,.3+age*.015,color,fade*(perfect?.55f:.3f));
        } else if (kind == 8) {
            class_243 d=impact.direction();
            for(int i=0;i<4;i++){
                // The four streaks trail backward from the origin, against the impact direction,
                // and lengthen with age.
                class_243 p=o.method_1020(d.method_1021(i*.28+age*.065));
                class_243 q=p.method_1020(d.method_1021(.36+age*.08));
                ribbon(b,m,p.method_1031(0,.25,0),q.method_1031(0,.25,0),up.u,.060,GOLD,fade*(.35f-i*.06f));
                ribbon(b,m,p.method_1031(0,-.35,0),q.method_1031(0,-.35,0),up.u,.035,WHITE,fade*.18f);
            }
            ring(b,m,facing,o,.45+age*.025,.018,GOLD,fade*.35f);
        }
        // Kinds not handled in the chain, including 7, open and draw an empty style 1 buffer here.
        finish(b);
        if (kind == 7) {
            RenderSystem.defaultBlendFunc();
            b = begin(seconds,5);
            // Shards flung outward over a sphere, sinking as they age.
            for(int i=0;i<34;i++){double a=i*2.39996,lat=Math.acos(1-2*(i+.5)/34),r=.83+age*(.024+(i%3)*.006);class_243 dir=new class_243(Math.sin(lat)*Math.cos(a),Math.cos(lat)*1.35,Math.sin(lat)*Math.sin(a));class_243 p=o.method_1019(dir.method_1021(r)).method_1031(0,-age*age*.0015,0);Frame f=new Frame(dir);double spin=i+age*.15;class_243 u=f.u.method_1021(Math.cos(spin)).method_1019(f.v.method_1021(Math.sin(spin)));class_243 v=f.v.method_1021(Math.cos(spin)).method_1020(f.u.method_1021(Math.sin(spin)));double s=.067+(i%4)*.016;quad(b,m,p.method_1019(u.method_1021(s)).method_1019(v.method_1021(s*.8)),p.method_1020(u.method_1021(s*.8)).method_1019(v.method_1021(s*.15)),p.method_1020(v.method_1021(s)),p.method_1020(v.method_1021(s)),(i%3)==0?WHITE:BLUE,fade*.65f,0,0,1,1);}
            finish(b);
            RenderSystem.blendFunc(770,1);
            b=begin(seconds,1);
            // Three blue rings expand at slightly different speeds, each dimmer by its index plus
            // one.
            for(int i=0;i<3;i++)ring(b,m,up,o,.75+age*(.09+i*.017),.010,BLUE,fade*.25f/(i+1));
            finish(b);
        }
    }
    private KiVisuals() {}
}
