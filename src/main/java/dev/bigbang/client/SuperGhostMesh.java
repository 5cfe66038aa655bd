/*
 * Builds lit triangle geometry directly into a vertex buffer: sphere and tube emit quads, cone and
 * limb are built from tube (limb adds a sphere cap), and every quad is split into two triangles.
 * Vertex shading is computed here per vertex from the normal, a fixed light direction and a rim
 * term.
 */
package dev.bigbang.client;

import net.minecraft.class_243;
import net.minecraft.class_287;

import org.joml.Matrix4f;

/** Procedural shaded primitives (spheres, tubes, cones) emitted as triangles. */
public final class SuperGhostMesh {
  private static final double TAU=Math.PI*2;
  /**
   * Grid of st latitude bands by sl longitude slices. Positions are scaled per axis by s, while
   * normals are divided by s and renormalized so shading follows the stretched surface.
   */
  public static void sphere(class_287 v,Matrix4f m,class_243 c,class_243 s,float[]col,float a,int sl,int st){for(int y=0;y<st;y++)for(int x=0;x<sl;x++){class_243[]p=new class_243[4],n=new class_243[4];int[]xs={x,x+1,x+1,x},ys={y,y,y+1,y+1};for(int i=0;i<4;i++){double th=TAU*xs[i]/sl,ph=Math.PI*ys[i]/st;class_243 u=new class_243(Math.sin(ph)*Math.cos(th),Math.cos(ph),Math.sin(ph)*Math.sin(th));p[i]=c.method_1031(u.field_1352*s.field_1352,u.field_1351*s.field_1351,u.field_1350*s.field_1350);n[i]=new class_243(u.field_1352/s.field_1352,u.field_1351/s.field_1351,u.field_1350/s.field_1350).method_1029();}quad(v,m,p,n,col,a);}}
  /**
   * A tube whose far radius is 0.002, which closes it almost to a point.
   */
  public static void cone(class_287 v,Matrix4f m,class_243 a,class_243 b,double r,float[]c,float alpha,int s){tube(v,m,a,b,r,0.002,c,alpha,s);}
  /**
   * Tapers to 88% of r over 12 segments, with a sphere of radius r capping the start point.
   */
  public static void limb(class_287 v,Matrix4f m,class_243 a,class_243 b,double r,float[]c,float alpha){tube(v,m,a,b,r,r*0.88,c,alpha,12);sphere(v,m,a,new class_243(r,r,r),c,alpha,12,8);}
  /**
   * u and w form a ring basis perpendicular to the axis; when the axis is within 0.95 of vertical,
   * the x axis replaces the y axis as helper so the cross product does not collapse.
   */
  public static void tube(class_287 v,Matrix4f m,class_243 a,class_243 b,double ra,double rb,float[]col,float al,int seg){class_243 d=b.method_1020(a).method_1029(),u=d.method_1036(Math.abs(d.field_1351)>0.95?new class_243(1,0,0):new class_243(0,1,0)).method_1029(),w=d.method_1036(u).method_1029();for(int i=0;i<seg;i++){class_243 n0=u.method_1021(Math.cos(TAU*i/seg)).method_1019(w.method_1021(Math.sin(TAU*i/seg))),n1=u.method_1021(Math.cos(TAU*(i+1)/seg)).method_1019(w.method_1021(Math.sin(TAU*(i+1)/seg)));quad(v,m,new class_243[]{a.method_1019(n0.method_1021(ra)),a.method_1019(n1.method_1021(ra)),b.method_1019(n1.method_1021(rb)),b.method_1019(n0.method_1021(rb))},new class_243[]{n0,n1,n1,n0},col,al);}}
  private static void faceQuad(class_287 v,Matrix4f m,class_243 a,class_243 b,class_243 c,class_243 d,float[]col,float al){class_243 n=new class_243(0,0,1);quad(v,m,new class_243[]{a,b,c,d},new class_243[]{n,n,n,n},col,al);}
  /**
   * Splits the quad into the triangles 0,1,2 and 0,2,3.
   */
  private static void quad(class_287 v,Matrix4f m,class_243[]p,class_243[]n,float[]c,float a){for(int i:new int[]{0,1,2,0,2,3})vertex(v,m,p[i],n[i],c,a);}
  /**
   * Diffuse factor d runs from 0.59 to 0.88 as the normal turns toward the light. The rim term
   * peaks when the normal's z is 0: it adds 0.036 red, 0.096 green and 0.12 blue, and each channel
   * is capped at 1.
   */
  private static void vertex(class_287 v,Matrix4f m,class_243 p,class_243 n,float[]c,float a){double d=0.59+0.29*Math.max(0,n.method_1026(new class_243(-0.4,0.75,0.53).method_1029())),r=Math.pow(1-Math.abs(n.field_1350),3)*0.12;float rr=(float)Math.min(1,c[0]*d+r*0.3),gg=(float)Math.min(1,c[1]*d+r*0.8),bb=(float)Math.min(1,c[2]*d+r);v.method_22918(m,(float)p.field_1352,(float)p.field_1351,(float)p.field_1350).method_22915(rr,gg,bb,a).method_1344();}
}
