/*
 * Bakes unit-sphere quad meshes at three detail levels and emits one as a volume-preserving
 * ellipsoid into a caller's buffer; baking runs in the static initializer, so calling the empty
 * warm() forces it early.
 */
package dev.bigbang.client;

import net.minecraft.class_243;
import net.minecraft.class_287;

import org.joml.Matrix4f;

final class SpiritSphereMesh {
	private static final float[][] MESH={bake(20),bake(36),bake(52)}; // x,y,z,u,v per vertex
	static void warm(){}
	/**
	 * Builds s longitude by s/2 latitude quads of 4 vertices, 5 floats each, latitude 0 at the +y
	 * pole; bake(20) gives 200 quads and 4000 floats.
	 */
	private static float[] bake(int s){int r=s/2,n=s*r*4*5,a=0;float[] data=new float[n];int[] dx={0,1,1,0},dy={0,0,1,1};for(int y=0;y<r;y++)for(int x=0;x<s;x++)for(int k=0;k<4;k++){double u=(x+dx[k])/(double)s,v=(y+dy[k])/(double)r,lon=u*Math.PI*2,lat=v*Math.PI;data[a++]=(float)(Math.sin(lat)*Math.cos(lon));data[a++]=(float)Math.cos(lat);data[a++]=(float)(Math.sin(lat)*Math.sin(lon));data[a++]=(float)u;data[a++]=(float)v;}return data;}
	/**
	 * With a unit axis, positions scale by stretch along it and by 1/√stretch across it, keeping
	 * volume; stretch 4 gives 4 along, 0.5 across.
	 */
	static void draw(class_287 s,Matrix4f m,class_243 c,double r,int lod,float fade,class_243 axis,double stretch){float[] d=MESH[Math.max(0,Math.min(2,lod))];double invSqrt=1/Math.sqrt(stretch);for(int i=0;i<d.length;i+=5){double dot=d[i]*axis.field_1352+d[i+1]*axis.field_1351+d[i+2]*axis.field_1350,x=d[i]*invSqrt+axis.field_1352*dot*(stretch-invSqrt),y=d[i+1]*invSqrt+axis.field_1351*dot*(stretch-invSqrt),z=d[i+2]*invSqrt+axis.field_1350*dot*(stretch-invSqrt);s.method_22918(m,(float)(c.field_1352+x*r),(float)(c.field_1351+y*r),(float)(c.field_1350+z*r)).method_22915(1f,1f,1f,fade).method_22913(d[i+3],d[i+4]).method_1344();}}
}
