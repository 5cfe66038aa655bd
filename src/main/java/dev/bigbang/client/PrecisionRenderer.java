/*
 * Draws the timed sword, beam-cannon and tri-beam effects stored in PrecisionClient.EFFECTS during
 * world rendering. render checks that all three shaders exist and shifts the matrix stack by the
 * negative camera position so geometry can be given in world coordinates. It then sets shared
 * depth and blend state, picks a detail divisor, and dispatches each live, nearby effect by kind.
 * Each effect method repeatedly pairs begin, which binds a shader and sets its Time and Mode
 * values, with finish, filling the buffer in between through EnergyRenderer helpers and the local
 * mesh builders. The finally block restores the render state.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.NeoTriBeamMath;
import dev.bigbang.SpecialBeamCannonMath;
import dev.bigbang.SpiritSwordMath;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_277;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/** Volumetric shader effects.*/
public final class PrecisionRenderer {
    /**
     * Shader handles used by begin. render does nothing while any of them is null, so they must be
     * assigned before any effect can appear.
     */
    public static class_5944 energy, dust, surface;
    /**
     * Its method_1244 is called once per frame in render's finally block, after every effect has
     * been emitted.
     */
    private static final class_277 RESET = new class_277();
    /**
     * RGB triples in the 0..1 range, passed as tint arrays. blade compares its tint against PALE
     * by reference, so only this exact array selects PALE_BODY; an equal copy would get BODY.
     */
    private static final float[] GOLD = {1,0.59f,0.055f}, PALE = {1,0.94f,0.66f}, WHITE = {1,0.985f,0.90f}, VIOLET = {0.57f,0.22f,1}, EARTH = {0.33f,0.26f,0.19f};
    /**
     * One full turn in radians, used to space tube slices, charge arcs and feet streaks evenly
     * around a circle.
     */
    private static final double TAU = Math.PI*2;
    /**
     * Level-of-detail divisor shared by every builder. It is reset each frame to at least 1, and
     * counts are computed as max(floor, base/detail). For example, blade segments are 40 at detail
     * 1, 10 at detail 4, and still 10 at detail 8 because of the floor. Terrain loops use it as
     * their stride.
     */
    private static int detail = 1;

    /**
     * Time receives seconds (callers pass age/20) and Mode selects a variant inside the shader.
     * The caller must hand the returned builder to finish before the next begin. Every vertex
     * emitted in between uses the shader bound here.
     */
    private static class_287 begin(class_5944 shader,float time,int mode){RenderSystem.setShader(()->shader);shader.method_34582("Time").method_1251(time);shader.method_34582("Mode").method_35649(mode);class_287 b=class_289.method_1348().method_1349();b.method_1328(class_293.class_5596.field_27382,class_290.field_20887);return b;}
    /**
     * Closes the builder and passes the built result to class_286.method_43433. Only geometry
     * added since the matching begin is included.
     */
    private static void finish(class_287 b){class_286.method_43433(b.method_1326());}

    /**
     * The matrix push here is popped in the finally block. Depth testing stays on so effects hide
     * behind terrain, but depth writes are off and culling is disabled, so translucent layers
     * blend without hiding each other. Clamping detail to at least 1 keeps every base/detail
     * division well defined.
     */
    public static void render(WorldRenderContext context){if(energy==null||dust==null||surface==null||PrecisionClient.EFFECTS.isEmpty()) return;class_4587 matrices=context.matrixStack();class_243 camera=context.camera().method_19326();matrices.method_22903();matrices.method_22904(-camera.field_1352,-camera.field_1351,-camera.field_1350);Matrix4f matrix=matrices.method_23760().method_23761();RenderSystem.enableDepthTest();RenderSystem.disableCull();RenderSystem.enableBlend();RenderSystem.depthMask(false);detail=Math.max(1,PresentationBudget.active());
        try {
            // Effects are skipped when their age is outside 0..end, or when their origin is more
            // than 240 blocks away (squared distance against 57600). Additive blending (770 =
            // GL_SRC_ALPHA, 1 = GL_ONE) is reapplied for each effect because the effect methods
            // switch to default blending partway through.
            for(PrecisionClient.Effect e:PrecisionClient.EFFECTS.values()){float age=e.age(context.tickDelta());if(age<0||age>e.end()) continue;if(e.origin.method_1025(camera)>240*240) continue;RenderSystem.blendFunc(770,1);switch(e.kind){case SWORD->sword(e,age,context.tickDelta(),matrix,camera);case CANNON->cannon(e,age,context.tickDelta(),matrix,camera);case TRIBEAM->triBeam(e,age,context.tickDelta(),matrix,camera);}}
        } finally {matrices.method_22909();RESET.method_1244();RenderSystem.depthMask(true);RenderSystem.enableCull();RenderSystem.defaultBlendFunc();RenderSystem.disableBlend();RenderSystem.setShader(class_757::method_34541);}
    }

    /**
     * swordYaw and swordPitch only delegate to SpiritSwordMath. In sword, the blade's start and
     * end are recomputed from the interpolated eye each frame. charge eases in over the first 22
     * ticks.
     */
    public static double swordYaw(double age){return SpiritSwordMath.yaw(age);}public static double swordPitch(double age){return SpiritSwordMath.pitch(age);}    private static void sword(PrecisionClient.Effect e,float age,float delta,Matrix4f m,class_243 camera){float time=age/20F;float fade=(float)SpiritSwordMath.fade(age);class_243 eye=e.eye(delta);class_243 start=SpiritSwordMath.bladeStart(eye,e.aim,age,e.right);class_243 end=SpiritSwordMath.bladeEnd(eye,e.contact,e.aim,age,e.right);double charge=PrecisionClient.smooth(age/22F),length=start.method_1022(end);
        // The charge phase lasts 30 ticks and draws two glows at the hilt, 18 inward streaks and
        // three wobbling rings. The streaks are spaced by the golden angle 2.39996 rad. Each
        // streak's phase p cycles from 0 to 1, so its radius shrinks to zero and restarts. For
        // example, at age 10 streak 0 has p=0.18 and r=0.82*(1.10+0.80*charge).
        if(age<30){class_287 b=begin(energy,time,2);EnergyRenderer.Frame face=new EnergyRenderer.Frame(camera.method_1020(start));EnergyRenderer.billboard(b,m,face,start,0.22+charge*0.72,GOLD,(float)(charge*0.40));EnergyRenderer.billboard(b,m,face,start,0.11+charge*0.30,WHITE,(float)(charge*0.80));finish(b);b=begin(energy,time,1);for(int i=0;i<18;i++){double a=i*2.39996+time,p=(age*0.018+i*0.079)%1,r=(1-p)*(1.10+charge*0.80);class_243 from=start.method_1031(Math.cos(a)*r,Math.sin(a*1.7)*r*0.7,Math.sin(a)*r),to=from.method_35590(start,0.15);EnergyRenderer.ribbon(b,m,from,to,new EnergyRenderer.Frame(camera.method_1020(from)).u,0.008+0.012*charge,GOLD,(float)(charge*0.55));}EnergyRenderer.Frame f=new EnergyRenderer.Frame(e.aim);for(int i=0;i<3;i++)EnergyRenderer.ring(b,m,f,start,0.23+i*0.14+0.035*Math.sin(age*0.25+i),0.011,GOLD,(float)(charge*0.40));finish(b);}
        // The solid pass turns on depth writes, culling and default blending so the blade body
        // occludes itself, then restores additive state for the halo and edges. stroke peaks at 1
        // at each of the 8 strike ticks (strokeStart+6) and falls to 0 within 2.5 ticks. At 1.25
        // ticks from a strike it is 0.5, so body opacity is 0.845*fade. Edge lines use -1, 0 and
        // 1; the centre line is offset 0.085 and drawn narrower in PALE.
        if(length>0.015&&fade>0.005){EnergyRenderer.Frame blade=new EnergyRenderer.Frame(end.method_1020(start));double width=0.82+0.32*charge;RenderSystem.depthMask(true);RenderSystem.enableCull();RenderSystem.defaultBlendFunc();double stroke=0;for(int i=0;i<8;i++){double begin=SpiritSwordMath.strokeStart(i)+6;stroke=Math.max(stroke,Math.max(0,1-Math.abs(age-begin)/2.5));}class_287 b=begin(surface,time,0);blade(b,m,start,end,width,GOLD,fade*(float)(0.97-0.25*stroke),age);finish(b);RenderSystem.depthMask(false);RenderSystem.disableCull();RenderSystem.blendFunc(770,1);b=begin(energy,time,0);blade(b,m,start,end,width*1.055,GOLD,fade*0.035F,age);finish(b);b=begin(energy,time,1);for(int edge=-1;edge<=1;edge++){class_243 last=start;int steps=Math.max(10,40/detail);for(int j=1;j<=steps;j++){double t=(double)j/steps,w=bladeWidth(t,width);class_243 p=start.method_35590(end,t).method_1019(blade.at(edge==0?0.085:0,edge*w,0));EnergyRenderer.ribbon(b,m,last,p,new EnergyRenderer.Frame(camera.method_1020(p)).u,(edge==0?0.019:0.036)*(1-t*.45),edge==0?PALE:WHITE,fade*(edge==0?0.46f:0.75f));last=p;}}finish(b);b=begin(energy,time,2);EnergyRenderer.billboard(b,m,new EnergyRenderer.Frame(camera.method_1020(start)),start,0.55,GOLD,fade*0.32f);EnergyRenderer.billboard(b,m,new EnergyRenderer.Frame(camera.method_1020(end)),end,0.21,WHITE,fade*0.24f);finish(b);
            // Between ages 22 and 122, trail quads sweep between blade poses taken 4.48/trail
            // ticks apart. A pair is skipped when the earlier pose predates 22, or when the tip
            // moved less than about 0.063 (squared 0.004). Alpha falls as (1-j/trail)^1.7, and
            // each of the four sections brightens toward the tip by 0.15+0.85*t2. Two ghost blades
            // lag 0.9 and 1.8 ticks behind.
            if(age>22&&age<122){RenderSystem.defaultBlendFunc();b=begin(surface,time,1);int trail=Math.max(4,16/detail);for(int j=0;j<trail;j++){double step=4.48/trail,at=age-j*step,before=at-step;if(before<22||at>121) continue;class_243 s1=SpiritSwordMath.bladeStart(eye,e.aim,at,e.right),s2=SpiritSwordMath.bladeStart(eye,e.aim,before,e.right),tip1=SpiritSwordMath.bladeEnd(eye,e.contact,e.aim,at,e.right),tip2=SpiritSwordMath.bladeEnd(eye,e.contact,e.aim,before,e.right);if(tip1.method_1025(tip2)<0.004) continue;float alpha=(float)(0.085*Math.pow(1-(double)j/trail,1.7))*fade;for(int section=0;section<4;section++){double t1=section/4.0,t2=(section+1)/4.0;EnergyRenderer.quad(b,m,s1.method_35590(tip1,t1),s1.method_35590(tip1,t2),s2.method_35590(tip2,t2),s2.method_35590(tip2,t1),GOLD,alpha*(float)(0.15+0.85*t2),0,0,1,1);}EnergyRenderer.ribbon(b,m,tip1,tip2,new EnergyRenderer.Frame(camera.method_1020(tip1)).u,0.035,WHITE,alpha*2.4f);}finish(b);b=begin(surface,time,0);for(int ghost=1;ghost<=2;ghost++){double at=age-ghost*0.9;if(at<22) continue;class_243 gs=SpiritSwordMath.bladeStart(eye,e.aim,at,e.right),ge=SpiritSwordMath.bladeEnd(eye,e.contact,e.aim,at,e.right);blade(b,m,gs,ge,width,PALE,fade*(ghost==1?0.045f:0.018f),age);}finish(b);RenderSystem.blendFunc(770,1);}
        }
        // Each strike gets a 10-tick impact. The mark point is the contact projected onto the
        // blade direction and clamped to 0..blade length. Debris shards use the dust shader with
        // default blending and follow h=age2*(0.12+0.025*(i%4))-0.006*age2². For example, shard 0
        // at age2=10 sits 1.2-0.6=0.6 above its source.
        for(int n=0;n<8;n++){double strike=SpiritSwordMath.strokeStart(n)+6,age2=age-strike;if(age2<0||age2>10) continue;float a=(float)(1-PrecisionClient.smooth(age2/10));class_287 b=begin(energy,time,1);EnergyRenderer.Frame up=new EnergyRenderer.Frame(new class_243(0,1,0)),facing=new EnergyRenderer.Frame(camera.method_1020(e.contact));class_243 slashStart=SpiritSwordMath.bladeStart(eye,e.aim,strike,e.right),slashTip=SpiritSwordMath.bladeEnd(eye,e.contact,e.aim,strike,e.right);class_243 cutting=slashTip.method_1020(slashStart).method_1029();double along=Math.max(0,Math.min(slashStart.method_1022(slashTip),e.contact.method_1020(slashStart).method_1026(cutting)));class_243 mark=slashStart.method_1019(cutting.method_1021(along));EnergyRenderer.ribbon(b,m,mark.method_1020(cutting.method_1021(1+age2*0.18)),mark.method_1019(cutting.method_1021(1+age2*0.18)),new EnergyRenderer.Frame(cutting).v,0.055*(1-age2/11),WHITE,a*0.72f);int particles=Math.max(6,26/detail);for(int i=0;i<particles;i++){double theta=i*2.39996,r=age2*(0.12+i%5*0.03);class_243 dir=new class_243(Math.cos(theta),0.1+i%5*0.12,Math.sin(theta)),p=e.contact.method_1019(dir.method_1021(r));EnergyRenderer.ribbon(b,m,p,p.method_1019(dir.method_1021(0.28+0.018*age2)),facing.u,0.018+i%3*0.006,i%3==0?WHITE:GOLD,a*0.73f);}EnergyRenderer.ring(b,m,up,e.contact.method_1031(0,-0.65,0),0.3+age2*0.36,0.034+0.009*age2,GOLD,a*0.48f);finish(b);RenderSystem.defaultBlendFunc();b=begin(dust,time,4);for(int i=0;i<e.terrain.size();i+=detail){PrecisionClient.TerrainPatch evidence=e.terrain.get(i);class_243 radial=evidence.source().method_1020(e.contact).method_18805(1,0,1).method_1029();double h=age2*(0.12+(i%4)*0.025)-age2*age2*0.006;class_243 p=evidence.source().method_1019(radial.method_1021(age2*0.16)).method_1031(0,h,0);shard(b,m,p,0.06+(i%4)*0.025,time*4+i,a*0.65f,evidence.tint());}finish(b);RenderSystem.blendFunc(770,1);}
    }

    /**
     * root is smooth(t/0.10), a ramp at the hilt. point stays 1 until t=0.72, then falls linearly
     * to 0 at the tip. A further 12% linear taper narrows the blade along its length. For example,
     * at t=0.86 point is 0.14/0.28=0.5 and the taper factor is 0.8968.
     */
    private static double bladeWidth(double t,double width){double root=0.22+0.78*PrecisionClient.smooth(t/0.10),point=t<0.72?1:Math.max(0,(1-t)/0.28);return width*root*point*(1-0.12*t);}
    /**
     * Extrudes the BEVEL cross-section along start-to-end in segments. The thickness coordinate is
     * scaled by min(1,w/width), so the blade thins as it narrows toward the point. Faces 0, 3, 4
     * and 7 touch the ±1 width tips and get EDGE colour. The u texture coordinate runs from 0 to 7
     * along the blade.
     */
    private static void blade(class_287 b,Matrix4f m,class_243 start,class_243 end,double width,float[] tint,float opacity,float age){EnergyRenderer.Frame f=new EnergyRenderer.Frame(end.method_1020(start));int segments=Math.max(10,40/detail);for(int j=0;j<segments;j++){double t1=j/(double)segments,t2=(j+1)/(double)segments,w1=bladeWidth(t1,width),w2=bladeWidth(t2,width),d1=Math.min(1,w1/width),d2=Math.min(1,w2/width);for(int i=0;i<8;i++){double[] a=BEVEL[i],z=BEVEL[(i+1)%8];class_243 p1=start.method_35590(end,t1).method_1019(f.at(a[0]*d1,a[1]*w1,0)),p2=start.method_35590(end,t2).method_1019(f.at(a[0]*d2,a[1]*w2,0)),p3=start.method_35590(end,t2).method_1019(f.at(z[0]*d2,z[1]*w2,0)),p4=start.method_35590(end,t1).method_1019(f.at(z[0]*d1,z[1]*w1,0));boolean edge=i==0||i==3||i==4||i==7;float[] color=edge?EDGE:(tint==PALE?PALE_BODY:BODY);EnergyRenderer.quad(b,m,p1,p2,p3,p4,color,opacity,(float)t1*7,0,(float)t2*7,1);}}}
    /**
     * Eight (thickness, width) points taken in order around a lens-shaped profile, so each
     * consecutive pair, wrapping from 7 back to 0, forms one face. The profile is thickest (0.085)
     * at the centre and reaches width ±1 at the edges.
     */
    private static final double[][] BEVEL={{0,1},{-0.055,0.72},{-0.085,0},{-0.055,-0.72},{0,-1},{0.055,-0.72},{0.085,0},{0.055,0.72}};
    /**
     * BODY and PALE_BODY are GOLD and PALE scaled by 0.84. For example, 0.59*0.84=0.4956 and
     * 0.66*0.84=0.5544.
     */
    private static final float[] EDGE={1,0.86f,0.36f},BODY={0.84f,0.4956f,0.0462f},PALE_BODY={0.84f,0.7896f,0.5544f};

    /**
     * The charge point is 0.18 ahead of the eye along aim, 0.065 to one side (sign chosen by
     * e.right), and 0.105 up.
     */
    private static class_243 forehead(PrecisionClient.Effect e,float delta){return e.eye(delta).method_1019(e.aim.method_1021(0.18)).method_1019(SpecialBeamCannonMath.side(e.aim).method_1021(e.right?0.065:-0.065)).method_1031(0,0.105,0);}
    /**
     * The muzzle comes from initialOrigin and initialAim, so it stays fixed after firing while the
     * forehead follows the interpolated eye. charge eases in over 48 ticks.
     */
    private static void cannon(PrecisionClient.Effect e,float age,float delta,Matrix4f m,class_243 camera){float time=age/20F;class_243 muzzle=SpecialBeamCannonMath.muzzle(e.initialOrigin,e.initialAim,e.right),eye=forehead(e,delta);double charge=PrecisionClient.smooth(age/48F);float fade=(float)SpecialBeamCannonMath.fade(age);
        // Charge visuals last until age 53. remain=1-smooth((age-45)/8) fades them out around the
        // firing tick 48. They are two short vertical streaks 0.065 apart, 28 spiralling streaks
        // with every fifth one violet, and five lightning arcs with seeds 202 to 206.
        if(age<53){double remain=1-PrecisionClient.smooth((age-48+3f)/8f);class_287 b=begin(energy,time,2);EnergyRenderer.Frame face=new EnergyRenderer.Frame(camera.method_1020(eye));EnergyRenderer.billboard(b,m,face,eye,0.22+charge*0.62,GOLD,(float)(charge*0.48*remain));EnergyRenderer.billboard(b,m,face,eye,0.10+charge*0.21,WHITE,(float)(charge*0.88*remain));finish(b);b=begin(energy,time,1);EnergyRenderer.Frame f=new EnergyRenderer.Frame(e.aim);for(int i=0;i<2;i++){class_243 p=eye.method_1019(f.u.method_1021((i-0.5)*0.065));EnergyRenderer.ribbon(b,m,p.method_1031(0,-0.17,0),p,f.u,0.016,WHITE,(float)(charge*.90*remain));}for(int i=0;i<28;i++){double theta=i*2.39996-age*0.012,p=(age*0.017+i*0.139)%1,r=(1-p)*(1.65+charge*0.85);class_243 from=eye.method_1019(f.at(Math.cos(theta)*r,Math.sin(theta)*r,(1-p)*0.35)),to=from.method_35590(eye,0.16);EnergyRenderer.ribbon(b,m,from,to,f.u,0.007+charge*0.012,i%5==0?VIOLET:GOLD,(float)(charge*0.56*remain));}for(int i=0;i<5;i++){double a=i*TAU/5+time;class_243 from=eye.method_1019(f.at(Math.cos(a)*(0.55+charge*0.2),Math.sin(a)*(0.55+charge*0.2),0));EnergyRenderer.lightning(b,m,f,from,eye,time,i+202,0.008+charge*0.012,VIOLET,(float)(charge*0.65*remain));}finish(b);}
        // The beam exists only from tick 48 onward, while fade is still visible and the path has
        // at least two points.
        if(!(age>=48&&fade>0.005&&e.path.size()>1)) return;
        // Bright inner core tube inside a translucent outer jacket.
        List<class_243> curve=cannonCurve(e,delta,Math.max(32,192/detail),2.8);if(curve.size()<2) return;class_243 head=curve.get(curve.size()-1);EnergyRenderer.Frame f=new EnergyRenderer.Frame(head.method_1020(curve.get(curve.size()-2)));class_287 polygon=begin(energy,time,5);for(int i=1;i<curve.size();i++){class_243 a=curve.get(i-1),z=curve.get(i);tube(polygon,m,a,z,0.10,WHITE,fade*.80f,6);tube(polygon,m,a,z,0.21,PALE,fade*.17f,6);EnergyRenderer.ribbon(polygon,m,a,z,new EnergyRenderer.Frame(camera.method_1020(z)).u,0.43,GOLD,fade*.035f);}finish(polygon);
        // Beams within 90 blocks get a denser curve (budget 1024/detail, density 6.3) than distant
        // ones (256/detail, 3.0). length here is the longest single step.
        // waves=min(2.2,0.36/length) caps the strand twist at 0.36 rad per step; with 0.25-block
        // steps that gives 1.44 rad per block. The two strands start π apart and rotate in
        // opposite directions over time.
        boolean close=e.origin.method_1025(camera)<90*90;curve=cannonCurve(e,delta,Math.max(48,(close?1024:256)/detail),close?6.3:3.0);double length=0;for(int i=1;i<curve.size();i++)length=Math.max(length,curve.get(i).method_1022(curve.get(i-1)));double waves=Math.min(2.2,0.36/Math.max(0.001,length));class_287 b=begin(energy,time,1);for(int strand=0;strand<2;strand++){class_243 last=null;double along=0;for(int i=0;i<curve.size();i++){if(i>0) along+=curve.get(i).method_1022(curve.get(i-1));EnergyRenderer.Frame local=curveFrame(curve,i);double theta=along*waves+(strand==0?-1:1)*age*0.68+strand*Math.PI,r=(strand==0?0.43:0.34)+0.025*Math.sin(along*4-age*0.9);class_243 p=curve.get(i).method_1019(local.at(Math.cos(theta)*r,Math.sin(theta)*r,0));if(last!=null)EnergyRenderer.ribbon(b,m,last,p,p.method_1020(curve.get(i)).method_1029(),strand==0?0.055:0.022,strand==0?GOLD:PALE,fade*(strand==0?0.76f:0.57f));last=p;}}
        // Crossing rings cycle along the curve indices at 3 per tick. The muzzle ring expands for
        // 16 ticks after firing, with alpha 1-t/16. Seven lightning arcs join evenly spaced
        // samples to points 4 samples earlier, using seeds 280 to 286.
        int crossings=Math.max(2,6/detail);for(int i=0;i<crossings;i++){int at=(int)((age*3+i*43)%curve.size());EnergyRenderer.ring(b,m,curveFrame(curve,at),curve.get(at),0.71,0.023,GOLD,fade*.27f);}if(age<64){double t=age-48;EnergyRenderer.ring(b,m,new EnergyRenderer.Frame(e.initialAim),muzzle,0.25+t*0.30,0.033+t*0.010,WHITE,(float)(1-t/16.0)*.61f);}for(int i=0;i<7;i++){int at=Math.min(curve.size()-1,(int)((i+0.5)*curve.size()/7)),prior=Math.max(0,at-4);EnergyRenderer.Frame local=curveFrame(curve,at);double theta=i*1.7+time;class_243 a=curve.get(prior).method_1019(local.at(Math.cos(theta)*0.58,Math.sin(theta)*0.58,0)),z=curve.get(at).method_1019(local.at(Math.cos(theta+1.5)*0.58,Math.sin(theta+1.5)*0.58,0));EnergyRenderer.lightning(b,m,local,a,z,time,280+i,0.016,VIOLET,fade*.57f);}finish(b);
        // The impact burst starts at impactAge and fades over 26 ticks. It is centred on e.head
        // and uses frame f, taken from the last step of the first curve. Shards move outward at
        // 0.17 per tick.
        b=begin(energy,time,2);EnergyRenderer.billboard(b,m,new EnergyRenderer.Frame(camera.method_1020(head)),head,0.73,WHITE,fade*.39f);EnergyRenderer.billboard(b,m,new EnergyRenderer.Frame(camera.method_1020(muzzle)),muzzle,0.90,GOLD,fade*.40f);finish(b);if(e.stopped&&e.impactAge>=0&&age>=e.impactAge){double t=age-e.impactAge;float impact=(float)(1-PrecisionClient.smooth(t/26));b=begin(energy,time,1);EnergyRenderer.ribbon(b,m,e.head.method_1020(f.w.method_1021(0.24)),e.head.method_1019(f.w.method_1021(0.65+Math.min(1.2,t*0.09))),f.u,0.035,WHITE,impact*.72f);EnergyRenderer.ring(b,m,f,e.head,0.30+t*0.26,0.030+t*0.007,GOLD,impact*.56f);int shards=Math.max(8,36/detail);for(int i=0;i<shards;i++){double a=i*2.39996;class_243 dir=f.at(Math.cos(a),Math.sin(a),0.25*Math.sin(a*3)),p=e.head.method_1019(dir.method_1021(t*0.17));EnergyRenderer.ribbon(b,m,p,p.method_1019(dir.method_1021(0.42)),f.u,0.015,PALE,impact*.63f);}finish(b);}
    }

    /**
     * Uses a central difference of neighbouring points. Indices are clamped at the ends, so the
     * first and last points use a one-sided difference.
     */
    private static EnergyRenderer.Frame curveFrame(List<class_243> c,int i){return new EnergyRenderer.Frame(c.get(Math.min(c.size()-1,i+1)).method_1020(c.get(Math.max(0,i-1))));}
    /**
     * Refills the effect's shared renderPath list, so a second call overwrites the previous
     * result. The last path point is replaced by renderHead(delta) for smooth motion. Density is
     * limited so the point count stays near budget. For example, budget 192 with 4 segments over
     * length 100 gives (192-1-4)/100=1.87, below the requested 2.8. Points within 0.001 of the
     * previous point are dropped.
     */
    private static List<class_243> cannonCurve(PrecisionClient.Effect e,float delta,int budget,double requestedDensity){List<class_243> out=e.renderPath;out.clear();if(e.path.isEmpty()) return out;out.add(e.path.get(0));double length=0;for(int i=1;i<e.path.size();i++) length+=e.path.get(i-1).method_1022(i==e.path.size()-1?e.renderHead(delta):e.path.get(i));int segments=Math.max(1,e.path.size()-1);double density=Math.min(requestedDensity,Math.max(0.001,(budget-1.0-segments)/Math.max(0.001,length)));for(int i=1;i<e.path.size();i++){class_243 a=e.path.get(i-1),b=i==e.path.size()-1?e.renderHead(delta):e.path.get(i);int steps=Math.max(1,(int)Math.ceil(a.method_1022(b)*density));for(int j=1;j<=steps;j++){class_243 p=a.method_35590(b,j/(double)steps);if(out.get(out.size()-1).method_1025(p)>1.0e-6) out.add(p);}}return out;}
    /**
     * Steps shorter than 0.001 are skipped. Long steps are split into one row per 5 units so the
     * shader's u coordinate (0.3 per unit) varies along the tube. Each row is wrapped in slices
     * quads around the axis.
     */
    private static void tube(class_287 b,Matrix4f m,class_243 a,class_243 z,double r,float[] c,float alpha,int slices){if(a.method_1025(z)<1.0e-6) return;EnergyRenderer.Frame f=new EnergyRenderer.Frame(z.method_1020(a));double length=a.method_1022(z);int rows=Math.max(1,(int)Math.ceil(length/5));for(int row=0;row<rows;row++)for(int i=0;i<slices;i++){double p=row/(double)rows,q=(row+1)/(double)rows,t=i*TAU/slices,u=(i+1)*TAU/slices;EnergyRenderer.quad(b,m,a.method_35590(z,p).method_1019(f.at(Math.cos(t)*r,Math.sin(t)*r,0)),a.method_35590(z,q).method_1019(f.at(Math.cos(t)*r,Math.sin(t)*r,0)),a.method_35590(z,q).method_1019(f.at(Math.cos(u)*r,Math.sin(u)*r,0)),a.method_35590(z,p).method_1019(f.at(Math.cos(u)*r,Math.sin(u)*r,0)),c,alpha,(float)(p*length*0.3),(float)i/slices,(float)(q*length*0.3),(float)(i+1)/slices);}}
    /**
     * The hand point sits 0.70 ahead of the eye and 0.40 below it, and the aperture frame points
     * from it to the contact. charge eases over 34 ticks. A triangle outline and glow show until
     * age 133, and a feet ring with rising streaks shows until age 44.
     */
    private static void triBeam(PrecisionClient.Effect e,float age,float delta,Matrix4f m,class_243 camera){float time=age/20F,fade=(float)NeoTriBeamMath.fade(age);class_243 eye=e.eye(delta),right=eye.method_1019(e.aim.method_1021(0.70)).method_1031(0,-0.40,0),ground=e.contact;EnergyRenderer.Frame aperture=new EnergyRenderer.Frame(ground.method_1020(right)),up=new EnergyRenderer.Frame(new class_243(0,1,0));double charge=PrecisionClient.smooth(age/34F),halfWidth=10.0;if(age<133){class_287 b=begin(energy,time,1);double size=0.18+charge*0.15;class_243 a=right.method_1019(aperture.at(-size,-size*.55,0)),z=right.method_1019(aperture.at(size,-size*.55,0)),top=right.method_1019(aperture.at(0,size*1.1,0));EnergyRenderer.ribbon(b,m,a,z,aperture.v,0.021,PALE,(float)(charge*0.72));EnergyRenderer.ribbon(b,m,z,top,aperture.v,0.021,PALE,(float)(charge*0.72));EnergyRenderer.ribbon(b,m,top,a,aperture.v,0.021,PALE,(float)(charge*0.72));finish(b);b=begin(energy,time,2);EnergyRenderer.billboard(b,m,new EnergyRenderer.Frame(camera.method_1020(right)),right,0.44+charge*0.30,GOLD,(float)(charge*0.39));finish(b);if(age<44){b=begin(energy,time,1);class_243 feet=e.feet(delta);EnergyRenderer.ring(b,m,up,feet.method_1031(0,0.02,0),0.65+charge*0.65,0.024,PALE,(float)(charge*0.47));for(int i=0;i<12;i++){double angle=i*TAU/12+time*0.55,p=(age*0.018+i*0.143)%1,r=0.60+charge*0.50;class_243 p1=feet.method_1031(Math.cos(angle)*r,0.20+p*1.90,Math.sin(angle)*r);EnergyRenderer.ribbon(b,m,p1,p1.method_1031(0,0.16+0.18*charge,0),aperture.u,0.009+0.012*charge,GOLD,(float)(charge*.45*(1-p)));}finish(b);}}
        // Each pulse: a square beam travels from the hand down to the impact, then square shock rings spread over the ground.
        for(int n=0;n<9;n++){double mark=age-NeoTriBeamMath.pulseTick(n)+4.0F;if(mark<0||mark>32)continue;class_243 impact=ground.method_1031(0,-Math.max(0,NeoTriBeamMath.depth(n)-1),0);double travel=PrecisionClient.smooth(mark/4.0),blast=1-PrecisionClient.smooth((mark-4.0)/4.5);float pop=(float)blast;if(mark<12){class_287 b=begin(energy,time,6);EnergyRenderer.Frame axis=new EnergyRenderer.Frame(impact.method_1020(right));class_243 front=right.method_35590(impact,travel);double half=0.18+travel*(halfWidth-0.2),thickness=0.25+travel*0.62;squarePrism(b,m,axis,front,half,thickness,PALE,pop*.30f);squarePrism(b,m,axis,front,half*1.06,thickness*1.6,GOLD,pop*0.095f);finish(b);b=begin(energy,time,1);groundSquareRing(b,m,ground.method_1031(0,0.10,0),e.aim,0.3+travel*halfWidth,0.09+travel*.14,GOLD,pop*.38f);for(int edge=0;edge<4;edge++){double a=edge*Math.PI/2+Math.PI/4;class_243 previous=right;for(int j=1;j<=20;j++){double p=j/20.0;class_243 centre=right.method_35590(front,p);double r=half*p*0.8,wiggle=Math.sin(p*27-time*18+edge)*(0.34*(1-p)+0.12);class_243 q=centre.method_1019(axis.at(Math.cos(a)*(r+wiggle),Math.sin(a)*(r+wiggle),0));EnergyRenderer.ribbon(b,m,previous,q,axis.u,0.023,GOLD,pop*.30f);previous=q;}}finish(b);}
            // mark is age-pulseTick+4, so the beam front reaches the impact (travel complete at
            // mark 4) exactly on the pulse tick. The ground rings begin then. The main ring grows
            // as 2.5+0.76t over 22 ticks, while the three shells fade within 8 ticks.
            if(mark>=4){double t=mark-4;float ring=(float)(1-PrecisionClient.smooth(t/22));class_287 b=begin(energy,time,1);groundSquareRing(b,m,ground.method_1031(0,0.18,0),e.aim,2.5+t*0.76,0.055+t*0.018,PALE,ring*.48f);float shock=(float)(1-PrecisionClient.smooth(t/8));for(int shell=0;shell<3;shell++)groundSquareRing(b,m,ground.method_1031(0,0.24+shell*0.22,0),e.aim,0.70+shell*1.4+t*0.44,0.055+shell*0.018,shell==1?WHITE:GOLD,shock*.52f);groundSquareRing(b,m,ground.method_1031(0,0.16,0),e.aim,halfWidth-0.8+t*0.16,0.14,GOLD,ring*.31f);int debris=Math.max(8,40/detail);for(int i=0;i<debris;i++){double a=i*2.39996,r=t*(.24+i%7*.03);class_243 p=ground.method_1031(Math.cos(a)*r,0.12+t*.04,Math.sin(a)*r),to=p.method_1031(Math.cos(a)*0.52,0.03,Math.sin(a)*0.52);EnergyRenderer.ribbon(b,m,p,to,up.u,0.019,PALE,ring*.55f);}finish(b);}}
        // Dust passes below use default blending. Additive blending is restored at the end of this
        // method.
        RenderSystem.defaultBlendFunc();
        // Each puff lasts 9 ticks. pop multiplies a rise beginning 0.8 tick before the pulse by a
        // fall over 5.5 ticks.
        for(int n=0;n<9;n++){double t=age-NeoTriBeamMath.pulseTick(n);if(t<0||t>9)continue;float pop=(float)(PrecisionClient.smooth((t+0.8)/1.5)*(1-PrecisionClient.smooth(t/5.5)));class_287 b=begin(dust,time,7);int particles=Math.max(3,9/detail);for(int i=0;i<particles;i++){double a=i*2.39996+n*0.61,r=1.25+t*0.24+(i%3)*0.39;class_243 p=ground.method_1031(Math.cos(a)*r,0.65+(i%3)*0.38+t*0.06,Math.sin(a)*r);EnergyRenderer.billboard(b,m,new EnergyRenderer.Frame(camera.method_1020(p)),p,1.40+(i%3)*0.32+t*0.06,PALE,pop*(i%2==0?0.54f:0.40f));}finish(b);}
        // Dividing cos and sin by max(|cos|,|sin|) moves a circle direction onto the square
        // outline. For example, at 45° both are 0.707, so the point lands on the corner (1,1).
        // When aim is nearly vertical, the axis falls back to +Z. Shards stop drawing once their
        // parabola drops below -0.10.
        for(int n=0;n<9;n++){double t=age-NeoTriBeamMath.pulseTick(n);if(t<0||t>40)continue;float alpha=(float)(PrecisionClient.smooth(t/3)*(1-PrecisionClient.smooth((t-15)/25)))*fade;class_287 b=begin(dust,time,3);int clouds=Math.max(6,24/detail);for(int i=0;i<clouds;i++){double a=i*2.39996+n*0.67,r=halfWidth+1+t*(0.065+i%7*.018),y=0.30+i%4*0.35+t*0.045;double edge=Math.max(Math.abs(Math.cos(a)),Math.abs(Math.sin(a)));class_243 groundAxis=new class_243(e.aim.field_1352,0,e.aim.field_1350).method_1029();if(groundAxis.method_1027()<.01)groundAxis=new class_243(0,0,1);class_243 p=ground.method_1019(NeoTriBeamMath.side(groundAxis).method_1021(Math.cos(a)/edge*r)).method_1019(groundAxis.method_1021(Math.sin(a)/edge*r)).method_1031(0,y,0);EnergyRenderer.billboard(b,m,new EnergyRenderer.Frame(camera.method_1020(p)),p,0.52+i%4*0.22+t*.035,EARTH,alpha*.24f);}finish(b);b=begin(dust,time,4);for(int i=0;i<e.terrain.size();i+=detail){PrecisionClient.TerrainPatch evidence=e.terrain.get(i);double speed=0.14+i%7*0.035,h=t*(0.31+i%6*0.045)-t*t*0.010;if(h<-0.10)continue;class_243 direction=evidence.source().method_1020(ground).method_18805(1,0,1).method_1029();class_243 p=evidence.source().method_1019(direction.method_1021(t*speed)).method_1031(0,h+0.14,0);shard(b,m,p,0.085+i%5*0.045,time*(2+i%3)+i+n*.31,alpha*.74f,evidence.tint());}finish(b);}RenderSystem.blendFunc(770,1);}

    /**
     * Joins the four corners at ±half in the frame's first two axes, drawing each side as a ribbon
     * oriented by f.w.
     */
    private static void squareRing(class_287 b,Matrix4f m,EnergyRenderer.Frame f,class_243 p,double half,double width,float[] color,float alpha){class_243[] v={p.method_1019(f.at(-half,-half,0)),p.method_1019(f.at(half,-half,0)),p.method_1019(f.at(half,half,0)),p.method_1019(f.at(-half,half,0))};for(int i=0;i<4;i++)EnergyRenderer.ribbon(b,m,v[i],v[(i+1)%4],f.w,width,color,alpha);}
    /**
     * The square is horizontal and aligned with aim's horizontal direction, falling back to +Z
     * when aim is nearly vertical (squared length below 0.01). Each side is split into segments
     * whose grain, between 0.34 and 1, varies both width and alpha.
     */
    private static void groundSquareRing(class_287 b,Matrix4f m,class_243 p,class_243 aim,double half,double width,float[] color,float alpha){class_243 forward=new class_243(aim.field_1352,0,aim.field_1350).method_1029();if(forward.method_1027()<.01)forward=new class_243(0,0,1);class_243 side=NeoTriBeamMath.side(forward),up=new class_243(0,1,0);double[][] xy={{-1,-1},{1,-1},{1,1},{-1,1}};class_243[] v=new class_243[4];for(int i=0;i<4;i++)v[i]=p.method_1019(side.method_1021(xy[i][0]*half)).method_1019(forward.method_1021(xy[i][1]*half));for(int i=0;i<4;i++){int segments=Math.max(4,12/detail);for(int j=0;j<segments;j++){double t=j/(double)segments,next=(j+1)/(double)segments;float grain=(float)(0.34+0.66*Math.pow(Math.sin(j*1.9+i*0.7),2));EnergyRenderer.ribbon(b,m,v[i].method_35590(v[(i+1)%4],t),v[i].method_35590(v[(i+1)%4],next),up,width*(0.55+grain*.45),color,alpha*grain);}}}
    /**
     * The caps sit at ±thick along the frame's third axis. The far cap lists its corners in
     * reverse order so it winds the opposite way. The four side faces use 55% of alpha.
     */
    private static void squarePrism(class_287 b,Matrix4f m,EnergyRenderer.Frame f,class_243 p,double half,double thick,float[] c,float alpha){class_243[] a=new class_243[4],z=new class_243[4];double[][] xy={{-1,-1},{1,-1},{1,1},{-1,1}};for(int i=0;i<4;i++){a[i]=p.method_1019(f.at(xy[i][0]*half,xy[i][1]*half,-thick));z[i]=p.method_1019(f.at(xy[i][0]*half,xy[i][1]*half,thick));}EnergyRenderer.quad(b,m,a[0],a[1],a[2],a[3],c,alpha,0,0,1,1);EnergyRenderer.quad(b,m,z[3],z[2],z[1],z[0],c,alpha,0,0,1,1);for(int i=0;i<4;i++)EnergyRenderer.quad(b,m,a[i],z[i],z[(i+1)%4],a[(i+1)%4],c,alpha*.55f,0,0,1,1);}

    /** Small octahedral debris shard shaded from the terrain material's tint.*/
    private static void shard(class_287 b,Matrix4f m,class_243 p,double r,double angle,float alpha,float[] material){EnergyRenderer.Frame f=new EnergyRenderer.Frame(new class_243(Math.sin(angle),0.5,Math.cos(angle)));class_243[] v=new class_243[6];v[0]=p.method_1019(f.at(0,r*1.7,0));v[1]=p.method_1019(f.at(0,-r*1.4,0));for(int i=0;i<4;i++)v[i+2]=p.method_1019(f.at(Math.cos(i*Math.PI/2)*r,0,Math.sin(i*Math.PI/2)*r));for(int i=0;i<4;i++)for(int j=0;j<2;j++){float s=0.55f+((i+j)%4)*0.10f;float[] c={s*material[0],s*material[1],s*material[2]};EnergyRenderer.quad(b,m,v[j],v[2+i],v[2+(i+1)%4],v[2+(i+1)%4],c,alpha,0,0,1,1);}}
}
