/*
 * Draws the client-side Spirit Bomb effects each world frame from the state in SpiritBombClient.
 * These are charging orbs with the owner's aura and donor streams, bombs in flight with trailing
 * streaks, and impacts with a flash, rings, debris, dust and thrown block fragments. render sets
 * up one additive, depth-tested state with no depth writes, using the energy shader and a
 * camera-relative matrix, and every helper draws world positions through that matrix. orb and
 * fragments switch shader and blend state while drawing, then set the additive energy state again
 * so later draws keep working. A finally block restores default state.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;
import dev.bigbang.PresentationTimeline;

import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_277;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

/** Renders Spirit Bomb charges, bombs in flight and their impacts. */
public final class SpiritBombRenderer {
	/**
	 * Public and may be null, in which case orb draws only its halo and rim.
	 */
	public static class_5944 sphereShader;
	private static final class_277 VANILLA_BLEND = new class_277();
	/**
	 * RGB triples used as ribbon, billboard and ring colours.
	 */
	private static final float[] BLUE = {0.035f, 0.48f, 1f}, WHITE = {0.80f, 0.98f, 1f}, RED = {1f, 0.025f, 0.10f};
	private static final EnergyRenderer.Frame UP = new EnergyRenderer.Frame(new class_243(0, 1, 0));
	public static void render(WorldRenderContext ctx) {
		class_310 mc = class_310.method_1551();
		// Skip when the energy shader is unavailable, there is no world, or nothing to draw.
		if (EnergyRenderer.shader == null || mc.field_1687 == null || SpiritBombClient.CHARGES.isEmpty() && SpiritBombClient.BOMBS.isEmpty()) return;
		// Taking world time modulo 24000 before dividing by 20 keeps time below 1200 seconds, so
		// it wraps once per day cycle.
		class_243 cam = ctx.camera().method_19326(); float dt = ctx.tickDelta(); float time = (mc.field_1687.method_8510() % 24000L + dt) / 20f;
		// Blend factors 770 and 1 are GL_SRC_ALPHA and GL_ONE, giving additive glow. Depth writes
		// are off so overlapping glows don't hide each other, and culling is off so flat ribbons
		// show from both sides.
		RenderSystem.setShader(() -> EnergyRenderer.shader); RenderSystem.enableBlend(); RenderSystem.blendFunc(770, 1);
		RenderSystem.enableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
		// Translating by the negated camera position lets every draw below pass absolute world
		// positions through m.
		class_4587 ms = ctx.matrixStack(); ms.method_22903(); ms.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350); Matrix4f m = ms.method_23760().method_23761();
		try {
			for (SpiritBombClient.Charge ch : SpiritBombClient.CHARGES.values()) {
				// Skips charges whose owner isn't loaded or is more than 256 blocks from the
				// camera (squared distance above 65536).
				class_1657 player = mc.field_1687.method_18470(ch.owner()); if (player == null || player.method_5707(cam) > 256*256) continue;
				class_243 owner = player.method_30950(dt), center = ch.centre(dt); double radius = ch.radius(dt), p = ch.progress(dt);
				float seed = castTime(ch.id(), mc.field_1687.method_8510() - ch.started() + dt);
				// A zero axis with stretch 1 leaves the charging sphere round.
				orb(m, cam, center, radius, seed, 1f, (float)p, class_243.field_1353, 1.0); aura(m, owner, time, (float)p);
				class_287 ribbon = EnergyRenderer.begin(time, 2); int n=0;
				// Streams fan out by the golden angle, about 137.5° per donor, and end on the
				// lower half of the orb. Each is a cubic Bézier whose first control point lifts
				// sideways and up off the donor, and whose second sits just outside the orb along
				// the end direction.
				for (SpiritBombClient.Donor d : ch.donors()) { class_243 s=d.position(dt); double a=n*2.399963; class_243 oute=new class_243(Math.cos(a)*0.66,-0.6,Math.sin(a)*0.66).method_1029(); class_243 e=center.method_1019(oute.method_1021(radius*0.99)); class_243 tang=new class_243(-Math.sin(a),0,Math.cos(a)); class_243 c1=s.method_1019(tang.method_1021(3+n%4)).method_1031(0,5+n%5,0); class_243 c2=e.method_1019(oute.method_1021(3+radius*0.22)).method_1019(tang.method_1021(2)); class_243 sun=new EnergyRenderer.Frame(cam.method_1020(s.method_35590(e,0.5))).u; class_243 prev=s;
					for(int i=1;i<=14;i++){class_243 cur=curve(s,c1,c2,e,i/14.0);EnergyRenderer.ribbon(ribbon,m,prev,cur,sun,0.028+p*0.016,BLUE,0.055f+(float)p*.025f);prev=cur;}
					// Bright packets travel along each stream, each drawn as six segments tapering towards a white head.
					int packets=BigBangMod.CONFIG.visualQuality==0?2:3;
					// The head is eased with 1-(1-h)^1.45 so packets slow near the orb, and the
					// tail trails 0.12 behind. For head 0.5 the tail is 0.38 and each of six
					// segments covers 0.02, widening and rising in alpha from about 0.19 to 0.56
					// at the white tip.
					for(int pk=0;pk<packets;pk++){double head=PresentationTimeline.streamHead(mc.field_1687.method_8510()-ch.started()+dt,n,pk);head=1-Math.pow(1-head,1.45);double tail=Math.max(0,head-0.12);class_243 last=curve(s,c1,c2,e,tail);for(int j=1;j<=6;j++){double t=tail+(head-tail)*j/6.0;class_243 cur=curve(s,c1,c2,e,t);EnergyRenderer.ribbon(ribbon,m,last,cur,sun,(.035+p*.09)*(j/6.0),j==6?WHITE:BLUE,(float)(.12+.44*j/6.0));last=cur;}}
					n++; }
				EnergyRenderer.finish(ribbon);
				ribbon = EnergyRenderer.begin(time, 3); for (SpiritBombClient.Donor d : ch.donors()) EnergyRenderer.billboard(ribbon,m,new EnergyRenderer.Frame(cam.method_1020(d.position(dt))),d.position(dt),0.65,BLUE,.15f);
				EnergyRenderer.finish(ribbon);
				// When SpiritBombCamera.interior() holds for the local player's own charge, light
				// is anchored 1.7 blocks above the owner instead of at the orb centre.
				class_243 lightAnchor = SpiritBombCamera.interior() && ch == SpiritBombClient.localCharge() ? owner.method_1031(0, 1.7, 0) : center;
				SpiritSurfaceLighting.render(ctx, m, ch.id(), lightAnchor, owner, Math.min(18,5+radius), .11f + (float)p*.10f, time); }
			for (SpiritBombClient.Bomb b : SpiritBombClient.BOMBS) {
				// A negative impacted marks a bomb still in flight. The orb stretches along its
				// direction, and 12 rotating streaks start on a ring at 0.8 of the radius and
				// trail backwards, 1.1 to 2.5 radii long.
				if (b.impacted < 0) { class_243 c=b.centre(dt); orb(m,cam,c,b.radius,castTime(b.id,mc.field_1687.method_8510()-b.castStarted+dt),1f,1f,b.direction,PresentationTimeline.flightStretch(mc.field_1687.method_8510()-b.started+dt)); class_287 lbs=EnergyRenderer.begin(time,2);EnergyRenderer.Frame f=new EnergyRenderer.Frame(b.direction);for(int i=0;i<12;i++){double a=i*Math.PI*2/12+time*.7;class_243 side=c.method_1019(f.at(Math.cos(a)*b.radius*.80,Math.sin(a)*b.radius*.80,0));EnergyRenderer.ribbon(lbs,m,side,side.method_1020(b.direction.method_1021(b.radius*(1.8+.7*Math.sin(i+time*4)))),f.u,.12,BLUE,.50f);}EnergyRenderer.finish(lbs);continue; }
				// fade reaches zero 85 ticks after impact while ring scale grows 1.1 blocks per
				// tick; at age 40 the ring is radius+44 and fade is about 0.53.
				float age=b.impactAge(dt), fade=Math.max(0,1-age/85f); double scale=b.radius+age*1.1;
				// The body fades out over the first 14 ticks after impact.
				if(age<14) orb(m,cam,b.burst,b.radius*(1+.07*age),castTime(b.id,mc.field_1687.method_8510()-b.castStarted+dt),(float)Math.pow(1-age/14f,2),1f,b.direction,1-.15*Math.exp(-age/3f));
				if(age<8){class_287 flash=EnergyRenderer.begin(time,3);EnergyRenderer.billboard(flash,m,new EnergyRenderer.Frame(cam.method_1020(b.burst)),b.burst,b.radius*1.15,WHITE,(float)(.48*PresentationTimeline.impactFlash(age)));EnergyRenderer.finish(flash);}
				class_287 vcs=EnergyRenderer.begin(time,2); EnergyRenderer.ring(vcs,m,UP,b.contact.method_1031(0,.7,0),scale,.35,WHITE,fade*.70f); EnergyRenderer.ring(vcs,m,UP,b.contact.method_1031(0,1.2,0),scale+2,.7,BLUE,fade*.35f);
				// Uses at least 12 streaks, otherwise 48 divided by the budget (48 at budget 1, 12
				// at 4 or more). Each direction's y is (i*17 mod 53)/53 in [0,1), so streaks fill
				// the upper hemisphere, move out at a per-index speed and sink by 0.004·age².
				for(int i=0;i<Math.max(12,48/Math.max(1,PresentationBudget.active()));i++){double a=i*2.399963,z=(i*17%53)/53.0;class_243 dbg=new class_243(Math.cos(a)*Math.sqrt(1-z*z),z,Math.sin(a)*Math.sqrt(1-z*z));class_243 s=b.contact.method_1019(dbg.method_1021(3+age*(.30+i%7*.08))).method_1031(0,-age*age*.004,0);EnergyRenderer.ribbon(vcs,m,s.method_1020(dbg.method_1021(1.2)),s,new EnergyRenderer.Frame(cam.method_1020(s)).u,.06,i%3==0?WHITE:BLUE,fade);}
				EnergyRenderer.finish(vcs); SpiritSurfaceLighting.render(ctx,m,b.id,b.contact.method_1031(0,5,0),b.contact,Math.min(24,b.crater),.24f*fade,time); dust(m,cam,b,time,age);}
			// Runs once after all bombs and throws block fragments for every impacted bomb.
			fragments(ctx,cam,dt);
		} finally { ms.method_22909(); RenderSystem.depthMask(true); RenderSystem.enableCull(); VANILLA_BLEND.method_1244(); RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); RenderSystem.setShader(class_757::method_34541);}
	}
	/**
	 * Seconds since casting, clamped at zero, plus an offset from the UUID's low 10 bits in 1/32 s
	 * steps (0 to about 32 s), so bombs cast together animate out of step. Low bits 64 add 2 s.
	 */
	private static float castTime(UUID id, double ticks) { return (float)(Math.max(0,ticks)/20.0 + (id.getLeastSignificantBits()&1023)*.03125); }
	/**
	 * Cubic Bézier from a to d with control points b and c, using weights u³, 3u²t, 3ut² and t³
	 * where u=1-t.
	 */
	private static class_243 curve(class_243 a,class_243 b,class_243 c,class_243 d,double t){double u=1-t;return a.method_1021(u*u*u).method_1019(b.method_1021(3*u*u*t)).method_1019(c.method_1021(3*u*t*t)).method_1019(d.method_1021(t*t*t));}
	/**
	 * Draws one energy sphere. The shaded mesh is drawn first when sphereShader is set and fade
	 * exceeds 0.05, then a halo billboard sized 1.42 radii, then 32 radial rim ribbons reaching
	 * 1.5% to 4% past the radius. progress feeds the Phase uniform.
	 */
	private static void orb(Matrix4f m,class_243 cam,class_243 c,double r,float t,float fade,float progress,class_243 axis,double stretch){
		// Nearly opaque bodies are drawn without blending and write depth; fading bodies are blended without depth writes.
		EnergyRenderer.Frame f=new EnergyRenderer.Frame(cam.method_1020(c));
		double breathe=1+.007*Math.sin(t*6); // 1.0±0.7%
		if(sphereShader!=null && fade>.05f){if(fade>.95f){RenderSystem.disableBlend();RenderSystem.depthMask(true);}else{RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();RenderSystem.depthMask(false);}
			// Facing is the unit vector from the sphere centre toward the camera.
			RenderSystem.setShader(()->sphereShader);sphereShader.method_34582("Time").method_1251(t);sphereShader.method_34582("Phase").method_1251(progress);class_243 facing=cam.method_1020(c).method_1029();sphereShader.method_34582("Facing").method_1249((float)facing.field_1352,(float)facing.field_1351,(float)facing.field_1350);
			// Detail drops to level 0 past 160 blocks or at a budget above 3. Otherwise the
			// configured quality is capped at 1 when the budget exceeds 1, and at 2 when it
			// doesn't.
			class_287 sb=class_289.method_1348().method_1349();sb.method_1328(class_293.class_5596.field_27382,class_290.field_20887);int budget=PresentationBudget.active();int lod=cam.method_1022(c)>160||budget>3?0:Math.min(BigBangMod.CONFIG.visualQuality,budget>1?1:2);SpiritSphereMesh.draw(sb,m,c,r*.98*breathe,lod,fade,axis,stretch);EnergyRenderer.finish(sb);
			// Puts back the additive energy state that the halo, rim and the caller's later draws
			// rely on.
			RenderSystem.setShader(()->EnergyRenderer.shader);RenderSystem.enableBlend();RenderSystem.blendFunc(770,1);RenderSystem.depthMask(false);}
		class_287 s=EnergyRenderer.begin(t,3);EnergyRenderer.billboard(s,m,f,c,r*1.42,BLUE,.20f*fade);EnergyRenderer.finish(s);
		s=EnergyRenderer.begin(t,2);for(int i=0;i<32;i++){double a=i*Math.PI*2/32,arc=1.015+0.025*(0.5+0.5*Math.sin(t*4+i*1.7));EnergyRenderer.ribbon(s,m,c.method_1019(f.at(Math.cos(a)*r*.995,Math.sin(a)*r*.995,0)),c.method_1019(f.at(Math.cos(a)*r*arc,Math.sin(a)*r*arc,0)),f.u,r*.003,BLUE,.20f*fade);} EnergyRenderer.finish(s);
	}
	/**
	 * Draws up to 12 divided by the budget fragments as grey-blue puffs that drift horizontally
	 * outward at 0.12 blocks per tick and rise, scaled by the aftermath curve. It returns early
	 * when that curve is zero or there are no fragments.
	 */
	private static void dust(Matrix4f m,class_243 cam,SpiritBombClient.Bomb b,float t,float age){float fade=(float)PresentationTimeline.aftermath(age);if(fade<=0||b.fragments.isEmpty())return;class_287 s=EnergyRenderer.begin(t,3);int n=0;for(SpiritBombClient.Fragment fr:b.fragments){if(n++>=12/Math.max(1,PresentationBudget.active()))break;class_243 base=class_243.method_24953(fr.position());class_243 out=base.method_1020(b.contact).method_18805(1,0,1).method_1029();class_243 p=base.method_1019(out.method_1021(age*.12)).method_1031(0,1+age*.035,0);EnergyRenderer.billboard(s,m,new EnergyRenderer.Frame(cam.method_1020(p)),p,1.2+age*.035,new float[]{.14f,.22f,.29f},.14f*fade);}EnergyRenderer.finish(s);}
	private static void fragments(WorldRenderContext ctx,class_243 cam,float dt){
		// max is shared across all bombs, so one frame renders at most 24 fragments, and
		// PresentationBudget.fragment() can stop sooner.
		class_310 mc=class_310.method_1551();class_4597.class_4598 vcp=mc.method_22940().method_23000();int max=24;
		// Fragments show from tick 1 to 62 after impact on a parabola: outward at 0.16 to 0.30
		// blocks per tick, upward at 0.36 to 0.435 minus 0.008·age². Index 0 peaks about 4 blocks
		// up at age 22.5. Each block is scaled to 0.24–0.42 and shifted by -0.5 so it spins about
		// its centre, lit at full-bright packed light 15728880.
		for(SpiritBombClient.Bomb b:SpiritBombClient.BOMBS){if(b.impacted<0)continue;float age=b.impactAge(dt);if(age<1||age>62)continue;int i=0;for(SpiritBombClient.Fragment fr:b.fragments){if(max--<=0||!PresentationBudget.fragment())break;class_243 base=class_243.method_24953(fr.position());class_243 out=base.method_1020(b.contact).method_18805(1,0,1).method_1029();double shell=.16+i%5*.035;class_243 p=base.method_1019(out.method_1021(age*shell)).method_1031(0,age*(.36+i%4*.025)-age*age*.008,0);class_4587 ms=ctx.matrixStack();ms.method_22903();ms.method_22904(p.field_1352,p.field_1351,p.field_1350);ms.method_22907(class_7833.field_40716.rotationDegrees(age*(3+i%3)));float sc=.24f+i%4*.06f;ms.method_22905(sc,sc,sc);ms.method_22904(-.5,-.5,-.5);mc.method_1541().method_3353(fr.state(),ms,vcp,15728880,class_4608.field_21444);ms.method_22909();i++;}}
		// Flushing the buffer draws the fragments now, then the additive energy state is set again
		// for the draws that follow.
		vcp.method_22993();RenderSystem.setShader(()->EnergyRenderer.shader);RenderSystem.enableBlend();RenderSystem.blendFunc(770,1);RenderSystem.depthMask(false);
	}
	/**
	 * Builds the aura at the owner's feet from two shells of hull×12 quads: blue inside, red
	 * outside, 0.35 wider and turned 0.08 rad. Radius follows sin(πv)^0.7·(1-0.58v), closing to
	 * zero at base and top, with height 4+1.7p and a 7% ripple. hull is 64 or 32 by quality
	 * divided by budget, at least 12. A ground ring and eight red/blue bolts circling at 0.4 rad/s
	 * follow.
	 */
	private static void aura(Matrix4f m,class_243 feet,float t,float p){class_287 s=EnergyRenderer.begin(t,7);int hull=Math.max(12,(BigBangMod.CONFIG.visualQuality==2?64:32)/Math.max(1,PresentationBudget.active())),rings=12;for(int shell=0;shell<2;shell++)for(int j=0;j<rings;j++)for(int i=0;i<hull;i++){class_243[] q=new class_243[4];int[] dx={i,i+1,i+1,i};int[] dy={j,j,j+1,j+1};for(int k=0;k<4;k++){double u=(double)dx[k]/hull,v=dy[k]/(double)rings,a=u*Math.PI*2+shell*.08,r=(.85+p*.7+shell*.35)*Math.pow(Math.max(0,Math.sin(v*Math.PI)),.7)*(1-v*.58),y=v*(4+p*1.7)*(1+.07*Math.sin(a*7+t*2));q[k]=feet.method_1031(Math.cos(a)*r,y,Math.sin(a)*r);}EnergyRenderer.quad(s,m,q[0],q[1],q[2],q[3],shell==0?BLUE:RED,.65f,(float)i/hull,j/(float)rings,(float)(i+1)/hull,(j+1)/(float)rings);}EnergyRenderer.finish(s);s=EnergyRenderer.begin(t,2);EnergyRenderer.ring(s,m,UP,feet.method_1031(0,.08,0),1.7+p,.06,BLUE,.65f);for(int i=0;i<8;i++){double a=i*Math.PI/4+t*.4;EnergyRenderer.lightning(s,m,UP,feet.method_1031(Math.cos(a)*1.5,.1,Math.sin(a)*1.5),feet.method_1031(Math.cos(a+.7)*1.8,3.8+p,Math.sin(a+.7)*1.8),t,i+80,.027,i%2==0?RED:BLUE,.80f);}EnergyRenderer.finish(s);}
}
