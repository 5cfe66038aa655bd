/*
 * Draws the client-side glow effects for charging players and fired blasts on each world render.
 * render walks BigBangClient.CHARGES and then BigBangClient.BLASTS. For each one it shifts the
 * matrix stack to the effect's origin minus the camera position and builds geometry in a Frame
 * aligned with the effect's direction. Every shape helper appends quads to a buffer opened by
 * begin, which first writes the Time and Mode uniforms on the shared shader, and finish draws the
 * buffer. Each begin here is closed by finish before the next begin, so every batch draws with its
 * own Mode.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1657;
import net.minecraft.class_243;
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

public final class EnergyRenderer {
    /**
     * Set from outside this class; render does nothing while it is null, and begin writes its Time
     * and Mode uniforms.
     */
    public static class_5944 shader;
    private static final double TAU = Math.PI * 2;
    /**
     * RGB triples in 0..1; alpha is passed separately to each shape.
     */
    private static final float[] CYAN={0.07f,0.72f,1}, WHITE={0.85f,0.98f,1}, GOLD={1,.62f,.12f};
    /**
     * Gives the number of sides for rings, cylinders, spheres and the aura: quality 2 gives 64, 1
     * gives 40, and any other value gives 24.
     */
    private static int segments(){return BigBangMod.CONFIG.visualQuality==2?64:BigBangMod.CONFIG.visualQuality==1?40:24;}

    public static void render(WorldRenderContext context) {
        class_310 mc=class_310.method_1551();
        if(shader==null||mc.field_1687==null||(BigBangClient.BLASTS.isEmpty()&&BigBangClient.CHARGES.isEmpty())) return;
        try(CinematicScreenPass state=new CinematicScreenPass()){
            class_4587 matrices=context.matrixStack();
            class_243 camera=context.camera().method_19326();
            // Seconds of world time, wrapping every 24000 ticks (1200 s); e.g. tick 24010 with
            // tickDelta 0.5 gives (10+0.5)/20 = 0.525.
            float time=(mc.field_1687.method_8510()%24000L+context.tickDelta())/20.0f;
            // additive blending, depth-tested but not depth-writing
            RenderSystem.enableBlend(); RenderSystem.blendFunc(770,1); RenderSystem.enableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
            RenderSystem.setShader(()->shader);
            // The finally block undoes the depth mask, culling, blend and shader changes even if
            // drawing throws.
            try{
                for(var charging:BigBangClient.CHARGES.entrySet()){
                    // skip players farther than 160 blocks (squared distance)
                    class_1657 player=mc.field_1687.method_18470(charging.getKey()); if(player==null||player.method_5707(camera)>25600)continue;
                    // Charge progress clamped to 0..1; started at tick 100, now 150, duration 100
                    // gives p = 0.5.
                    float age=mc.field_1687.method_8510()-charging.getValue().started()+context.tickDelta(); float p=Math.max(0,Math.min(1,age/charging.getValue().duration()));
                    // The charge sits 1.8 units along the facing direction from the point
                    // method_5836 returns.
                    class_243 direction=player.method_5828(context.tickDelta()); class_243 origin=player.method_5836(context.tickDelta()).method_1019(direction.method_1021(1.8));
                    KamehamehaLighting.render(context,origin,4+p*7,0.14f+p*0.22f,time); renderAura(matrices,camera,player.method_30950(context.tickDelta()),time,p);
                    // Everything for this charge is drawn relative to its origin, so the positions
                    // fed to the buffer stay small.
                    matrices.method_22903(); matrices.method_22904(origin.field_1352-camera.field_1352,origin.field_1351-camera.field_1351,origin.field_1350-camera.field_1350);
                    // The core radius grows from 0.15 to 1.0 with p; four nested spheres fade from
                    // 0.72 alpha down to 0.008.
                    Frame f=new Frame(direction); Matrix4f m=matrices.method_23760().method_23761(); double r=.15+p*.85; var b=begin(time,20); sphere(b,m,f,class_243.field_1353,r,WHITE,.72f); sphere(b,m,f,class_243.field_1353,r*1.22,CYAN,.2f); sphere(b,m,f,class_243.field_1353,r*1.8,CYAN,.055f); sphere(b,m,f,class_243.field_1353,r*2.3,CYAN,.008f); finish(b);
                    // A Frame built from camera minus origin has its w axis toward the camera, so
                    // the square faces the viewer.
                    b=begin(time,3); billboard(b,m,new Frame(camera.method_1020(origin)),class_243.field_1353,r*3,CYAN,.18f); finish(b);
                    // Three tilted rings of radius 1.5r, 1.75r and 2r; even-indexed rings spin one
                    // way at speed 2, the odd one the other way at 2.4.
                    b=begin(time,22); for(int i=0;i<3;i++){double a=time*(i%2==0?2:-2.4)+i*2.1; Frame of=new Frame(new class_243(Math.cos(a)*.7,Math.sin(a)*.7,.8).method_1029()); ring(b,m,of,class_243.field_1353,r*(1.5+i*.25),.035+p*.04,CYAN,.45f);}
                    // Once progress passes 0.25, six gold bolts run from the centre to points
                    // circling at 2.3r, bobbing along the beam axis.
                    if(p>.25)for(int i=0;i<6;i++){double a=time*.8+i*TAU/6; lightning(b,m,f,class_243.field_1353,f.at(Math.cos(a)*r*2.3,Math.sin(a)*r*2.3,Math.sin(time*3+i)*r),time,i,.015+.025*p,GOLD,.8f);}
                    // energy streams spiralling inwards towards the charge
                    int streams=BigBangMod.CONFIG.visualQuality==0?10:22; for(int i=0;i<streams;i++){double z=(time*.65+i*.61803398875)%1, a=i*2.39996323+time*.35; class_243 old=null; for(int s=0;s<=7;s++){double zz=Math.min(1,z+s*.014),rr=(1-zz)*(3.3+p*2.3),ang=a+(1-zz)*1.8; class_243 pt=f.at(Math.cos(ang)*rr,Math.sin(ang)*rr,-rr*.45); if(old!=null)ribbon(b,m,old,pt,f.u,.012+p*.018,CYAN,(float)(p*.58*(1-zz))); old=pt;}}
                    finish(b); matrices.method_22909();
                }
                // Blasts with opacity at or below zero are skipped before any draw or matrix push.
                for(ClientBlast blast:BigBangClient.BLASTS){float age=blast.age(mc.field_1687.method_8510(),context.tickDelta());float op=blast.opacity(age);if(op<=0)continue;KamehamehaLighting.render(context,blast.origin,Math.min(16,blast.radius*2.8),.36f*op,time);
                // rr starts at 0.35 of the radius and reaches full size once age reaches 3.25;
                // e.g. radius 2 at age 1 gives about 1.1. Five cylinders nest from 0.42rr to
                // 1.36rr.
                matrices.method_22903(); matrices.method_22904(blast.origin.field_1352-camera.field_1352,blast.origin.field_1351-camera.field_1351,blast.origin.field_1350-camera.field_1350); Matrix4f m=matrices.method_23760().method_23761();Frame f=new Frame(blast.direction);double len=blast.length(age),pulse=1+.025*Math.sin(time*20),rr=blast.radius*pulse*Math.min(1,.35+age/5);var b=begin(time,21);cylinder(b,m,f,len,rr*.42,WHITE,.82f*op);cylinder(b,m,f,len,rr*.72,CYAN,.32f*op);cylinder(b,m,f,len,rr,CYAN,.15f*op);cylinder(b,m,f,len,rr*1.16,CYAN,.035f*op);cylinder(b,m,f,len,rr*1.36,CYAN,.009f*op);finish(b);
                b=begin(time,20); class_243 tip=f.at(0,0,len); sphere(b,m,f,tip,rr,WHITE,.32f*op); sphere(b,m,f,tip,rr*1.2,CYAN,.13f*op); sphere(b,m,f,class_243.field_1353,rr*.6,CYAN,.28f*op); sphere(b,m,f,class_243.field_1353,rr*1.08,CYAN,.05f*op); finish(b);
                // origin plus tip is the tip's world position, so the second square faces the
                // camera from the tip.
                b=begin(time,3); billboard(b,m,new Frame(camera.method_1020(blast.origin)),class_243.field_1353,rr*2.4,CYAN,.13f*op); billboard(b,m,new Frame(camera.method_1020(blast.origin.method_1019(tip))),tip,rr*2.6,CYAN,.15f*op); finish(b);
                // side is perpendicular to the beam and to the view line through the beam's
                // midpoint, giving a flat strip facing the camera; when that line runs almost
                // along the beam the cross product vanishes and the strip is skipped.
                b=begin(time,4); class_243 cam=camera.method_1020(blast.origin),side=blast.direction.method_1036(cam.method_1020(tip.method_1021(.5))).method_1029(); if(side.method_1027()>.01){class_243 off=side.method_1021(rr*1.9); quad(b,m,off.method_22882(),tip.method_1020(off),tip.method_1019(off),off,CYAN,.18f*op,0,0,1,1);} finish(b);
                // Step count is len/1.8 clamped to 8..160; len 90 gives 50. rel points from the
                // axis to the strand, so each ribbon lies across the tube surface, and strands 0,
                // 4 and 8 are white.
                b=begin(time,22); int helix=BigBangMod.CONFIG.visualQuality==0?4:9; for(int h=0;h<helix;h++){int steps=Math.min(160,Math.max(8,(int)(len/1.8))); for(int i=0;i<steps;i++){double z0=len*i/steps,z1=len*(i+1)/steps;class_243 a=strand(f,z0,time,h,rr),c=strand(f,z1,time,h,rr),rel=a.method_1020(f.at(0,0,z0)).method_1029();ribbon(b,m,a,c,rel,.06+.08*Math.sin(h*1.2)*Math.sin(h*1.2),h%4==0?WHITE:CYAN,.7f*op);}}
                // Six rings travel along the beam, wrapping over range+8, and are drawn only
                // inside the current length.
                for(int i=0;i<6;i++){double zz=(age*3.2+i*21)%(blast.range+8); if(zz<len)ring(b,m,f,f.at(0,0,zz),rr*(1.05+i*.025),.08,CYAN,.45f*op);}
                // The opening shockwave grows by 0.5 per unit of age and fades linearly to nothing
                // at age 22; five bolts then run from the beam edge out to at most 13 units along
                // it.
                if(age<22){double rr2=blast.radius*.8+age*.5;ring(b,m,f,f.at(0,0,.4),rr2,.12,WHITE,(1-age/22)*.7f);ring(b,m,f,f.at(0,0,.4),rr2+.4,.25,CYAN,(1-age/22)*.25f);}for(int i=0;i<5;i++){double ang=i*TAU/5+time;class_243 start=f.at(Math.cos(ang)*rr,Math.sin(ang)*rr,0),end=f.at(Math.cos(ang+1)*rr*1.2,Math.sin(ang+1)*rr*1.2,Math.min(len,13));lightning(b,m,f,start,end,time,i+20,.035,i%2==0?GOLD:CYAN,.7f*op);}finish(b);matrices.method_22909();}
            }finally{RenderSystem.depthMask(true); RenderSystem.enableCull(); RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); RenderSystem.setShader(class_757::method_34541);}            
        }
    }

    /**
     * strand places helix strand h at depth z, turning 40 degrees per strand index and rotating
     * over time with a small radius wobble. renderAura draws two gold shells around the player:
     * each is 10 bands high, bulging in the middle via sin(v·π), with the outer layer at half
     * alpha.
     */
    private static class_243 strand(Frame f,double z,float time,int h,double radius){double a=z*.17-time*(4+h*.12)+h*TAU/9;double rr=radius*(1.04+.12*Math.sin(z*.35+time*4+h));return f.at(Math.cos(a)*rr,Math.sin(a)*rr,z);}    private static void renderAura(class_4587 matrices,class_243 camera,class_243 origin,float time,float progress){matrices.method_22903();matrices.method_22904(origin.field_1352-camera.field_1352,origin.field_1351-camera.field_1351,origin.field_1350-camera.field_1350);Matrix4f m=matrices.method_23760().method_23761();int n=segments();var b=begin(time,24);for(int layer=0;layer<2;layer++){double radius=.75+progress*.65+layer*.28;for(int j=0;j<10;j++){for(int i=0;i<n;i++){class_243[] v=new class_243[4];int[] uu={i,i+1,i+1,i},vv={j,j,j+1,j+1};for(int k=0;k<4;k++){double u=(double)uu[k]/n,v0=(double)vv[k]/10,a=u*TAU,r=radius*(.5+Math.sin(v0*Math.PI)*.7)*(1+.07*Math.sin(a*7+time*8)),y=v0*(3.7+progress*1.3)*(1+.055*Math.sin(a*9-time*6));v[k]=new class_243(Math.cos(a)*r,y,Math.sin(a)*r);}quad(b,m,v[0],v[1],v[2],v[3],GOLD,(.12f+progress*.2f)/(layer+1),(float)i/n,(float)j/10,(float)(i+1)/n,(float)(j+1)/10);}}}finish(b);
        // The Frame for (0,1,0) gets u = (0,0,-1) and v = (1,0,0), so its rings lie flat in the
        // horizontal plane; rising rings loop y through 0..4.
        b=begin(time,3);billboard(b,m,new Frame(camera.method_1020(origin.method_1031(0,1.6,0))),new class_243(0,1.6,0),3.4+progress*1.4,GOLD,.045f+progress*.08f);finish(b);b=begin(time,2);Frame f=new Frame(new class_243(0,1,0));ring(b,m,f,class_243.field_1353,1.4+progress*1.7,.06,GOLD,.5f*progress);for(int i=0;i<5;i++){double ang=time+i*TAU/5,r=1.4+progress;lightning(b,m,f,new class_243(Math.cos(ang)*r,.1,Math.sin(ang)*r),new class_243(Math.cos(ang+.9)*r,2.8+progress*1.6,Math.sin(ang+.9)*r),time,i+50,.018+progress*.018,WHITE,.32f*progress);}for(int i=0;i<3;i++){double y=(time*1.7+i*.9)%4;ring(b,m,f,new class_243(0,y,0),1.7+progress*.9+y*.15,.025,GOLD,.22f*progress);}finish(b);matrices.method_22909();}

    /**
     * Opens a new buffer for one batch; the caller must pass it to finish to draw it.
     */
    static class_287 begin(float time,int mode){shader.method_34582("Time").method_1251(time);shader.method_34582("Mode").method_35649(mode);var b=class_289.method_1348().method_1349();b.method_1328(class_293.class_5596.field_27382,class_290.field_20887);return b;}
    static void finish(class_287 b){class_286.method_43433(b.method_1326());}
    /**
     * The position goes through m, then the colour with alpha a, then texture coordinates u,v.
     */
    private static void vertex(class_287 b,Matrix4f m,class_243 p,float[] c,float a,float u,float v){b.method_22918(m,(float)p.field_1352,(float)p.field_1351,(float)p.field_1350).method_22915(c[0],c[1],c[2],a).method_22913(u,v).method_1344();}
    /**
     * quad maps the texture rectangle (z,w)-(x,y) onto v0..v3. cylinder splits the length into
     * max(2, len/8) slices, so len 40 gives 5 and len 10 gives 2, and texture u repeats every 4
     * units.
     */
    static void quad(class_287 b,Matrix4f m,class_243 v0,class_243 v1,class_243 v2,class_243 v3,float[] c,float a,float z,float w,float x,float y){vertex(b,m,v0,c,a,z,w);vertex(b,m,v1,c,a,x,w);vertex(b,m,v2,c,a,x,y);vertex(b,m,v3,c,a,z,y);}    private static void cylinder(class_287 b,Matrix4f m,Frame f,double len,double rr,float[] c,float a){int n=segments(),ls=Math.max(2,(int)(len/8));for(int l=0;l<ls;l++){double z=len*l/ls,z2=len*(l+1)/ls;for(int i=0;i<n;i++){double nnx=i*TAU/n,nnx2=(i+1)*TAU/n;quad(b,m,f.at(Math.cos(nnx)*rr,Math.sin(nnx)*rr,z),f.at(Math.cos(nnx)*rr,Math.sin(nnx)*rr,z2),f.at(Math.cos(nnx2)*rr,Math.sin(nnx2)*rr,z2),f.at(Math.cos(nnx2)*rr,Math.sin(nnx2)*rr,z),c,a,(float)(z/4),(float)i/n,(float)(z2/4),(float)(i+1)/n);}}}
    /**
     * Uses n/2 latitude bands; quality 1 gives 40×20 = 800 quads per sphere.
     */
    static void sphere(class_287 b,Matrix4f m,Frame f,class_243 o,double r,float[] c,float a){int n=segments(),rings=n/2;for(int j=0;j<rings;j++){for(int i=0;i<n;i++){double u=i*TAU/n,u2=(i+1)*TAU/n,v=Math.PI*j/rings,v2=Math.PI*(j+1)/rings;quad(b,m,sp(f,o,r,u,v),sp(f,o,r,u2,v),sp(f,o,r,u2,v2),sp(f,o,r,u,v2),c,a,(float)i/n,(float)j/rings,(float)(i+1)/n,(float)(j+1)/rings);}}}
    /**
     * Spherical coordinates in the frame, with w as the pole axis.
     */
    private static class_243 sp(Frame f,class_243 o,double r,double u,double v){return o.method_1019(f.at(r*Math.sin(v)*Math.cos(u),r*Math.sin(v)*Math.sin(u),r*Math.cos(v)));}
    /**
     * Annulus in the frame's u-v plane; width is half its thickness, reaching from radius-width to
     * radius+width.
     */
    static void ring(class_287 b,Matrix4f m,Frame f,class_243 o,double radius,double width,float[] c,float a){int n=segments();for(int i=0;i<n;i++){double u=i*TAU/n,u2=(i+1)*TAU/n;quad(b,m,o.method_1019(f.at(Math.cos(u)*(radius-width),Math.sin(u)*(radius-width),0)),o.method_1019(f.at(Math.cos(u2)*(radius-width),Math.sin(u2)*(radius-width),0)),o.method_1019(f.at(Math.cos(u2)*(radius+width),Math.sin(u2)*(radius+width),0)),o.method_1019(f.at(Math.cos(u)*(radius+width),Math.sin(u)*(radius+width),0)),c,a,0,0,1,1);}}
    static void billboard(class_287 b,Matrix4f m,Frame f,class_243 o,double radius,float[] c,float a){quad(b,m,o.method_1019(f.at(-radius,-radius,0)),o.method_1019(f.at(radius,-radius,0)),o.method_1019(f.at(radius,radius,0)),o.method_1019(f.at(-radius,radius,0)),c,a,0,0,1,1);}
    /**
     * Two crossed quads, one spread along side and one along the direction crossed with side, so
     * thin ribbons stay visible from most angles.
     */
    static void ribbon(class_287 b,Matrix4f m,class_243 from,class_243 to,class_243 side,double width,float[] c,float a){class_243 off=side.method_1021(width);quad(b,m,from.method_1020(off),to.method_1020(off),to.method_1019(off),from.method_1019(off),c,a,0,0,1,1);class_243 up=to.method_1020(from).method_1029().method_1036(side).method_1029().method_1021(width);quad(b,m,from.method_1020(up),to.method_1020(up),to.method_1019(up),from.method_1019(up),c,a,0,0,1,1);}
    /**
     * Twelve segments whose jitter changes 15 times per second of time; the sine falloff is zero
     * at both ends, so the bolt stays pinned to from and to. id gives each bolt its own pattern.
     */
    static void lightning(class_287 b,Matrix4f m,Frame f,class_243 from,class_243 to,float time,int id,double width,float[] c,float a){class_243 old=from;double step=Math.floor(time*15);for(int i=1;i<=12;i++){double t=i/12.0,falloff=Math.sin(t*Math.PI)*.32;class_243 p=from.method_35590(to,t).method_1019(f.u.method_1021(Math.sin(id*71+i*13+step*17)*falloff)).method_1019(f.v.method_1021(Math.sin(id*37+i*31+step*11)*falloff));ribbon(b,m,old,p,f.u,width,c,a);old=p;}}
    /**
     * Orthonormal basis with w along the direction; the reference axis switches to x when w is
     * nearly vertical, which keeps the cross product from collapsing.
     */
    static final class Frame{final class_243 u,v,w;Frame(class_243 direction){w=direction.method_1029();class_243 ref=Math.abs(w.field_1351)>.95?new class_243(1,0,0):new class_243(0,1,0);u=w.method_1036(ref).method_1029();v=u.method_1036(w).method_1029();}class_243 at(double x,double y,double z){return u.method_1021(x).method_1019(v.method_1021(y)).method_1019(w.method_1021(z));}}
}
