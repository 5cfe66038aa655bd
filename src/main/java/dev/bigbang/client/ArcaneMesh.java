/*
 * Loads triangle meshes from binary resources under models/arcane, uploads them into GPU buffers
 * cached by name, and draws them with RefinedRelicMaterial's shader. A resource reload listener
 * closes every cached buffer, on the render thread when called elsewhere, then empties the cache
 * and clears item previews, so each mesh is read and uploaded again on its next draw. initialize
 * must run for that release to happen.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_5944;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class ArcaneMesh {
	private static final Map<String,class_291> CACHE=new HashMap<>(); private ArcaneMesh() {}
	public static void initialize() { ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
		@Override public class_2960 getFabricId() { return BigBangMod.id("arcane_gpu_meshes"); }
		@Override public void method_14491(class_3300 manager) { for(var mesh:CACHE.values()) { if(RenderSystem.isOnRenderThread()) mesh.close(); else RenderSystem.recordRenderCall(mesh::close); } CACHE.clear(); ArcaneItemRenderer.clearPreviews(); }
	}); }
	public static void draw(String name, class_4587 matrices, float time) {
		// Without a shader nothing is drawn and the mesh is not loaded.
		var shader=RefinedRelicMaterial.shader; if(shader==null) return; RenderSystem.setShader(() -> shader); shader.method_34582("Time").method_1251(time);
		// The global model-view matrix is combined with the pose from matrices, and the draw
		// receives this product.
		Matrix4f matrix=new Matrix4f(RenderSystem.getModelViewMatrix()).mul(matrices.method_23760().method_23761());
		// The normal matrix is the inverse transpose of the combined matrix's upper 3x3, keeping
		// normals perpendicular under non-uniform scale; a failed load throws and leaves nothing
		// cached.
		shader.method_34582("NormalMat").method_39978(new Matrix3f(matrix).invert().transpose()); var mesh=CACHE.computeIfAbsent(name,ArcaneMesh::upload); mesh.method_1353();
		// Buffers are unbound in finally so a failed draw does not leave this mesh bound.
		try { mesh.method_34427(matrix,RenderSystem.getProjectionMatrix(),shader); } finally { class_291.method_1354(); class_286.method_43436(); }
	}
	private static class_291 upload(String name) {
		// The stream holds an int header, an int vertex count, then one record per vertex: an int
		// group followed by eleven floats.
		try(var input=new DataInputStream(new BufferedInputStream(class_310.method_1551().method_1478().method_14486(BigBangMod.id("models/arcane/"+name+".bbm")).orElseThrow().method_14482(),65536))) {
			if(input.readInt()!=0x42424D31) throw new IOException("Invalid arcane mesh magic"); int triangles=input.readInt();
			// Despite its name, triangles counts vertices: it must be a multiple of 3 between 3
			// and 300,000, and the log divides it by 3.
			if(triangles<3||triangles>300_000||triangles%3!=0) throw new IOException("Invalid arcane triangle count"); float[] vertices=new float[triangles*11];
			// Each vertex: material group, then position (3), normal (3), colour (3), uv (2)
			for(int i=0;i<triangles;i++) { int part=input.readInt(); if(part<0||part>5) throw new IOException("Invalid material group");
				for(int k=0;k<11;k++) { float v=input.readFloat(); if(!Float.isFinite(v)) throw new IOException("Nonfinite mesh vertex"); vertices[i*11+k]=v; } }
			// Any byte left after the last record rejects the file.
			if(input.read()!=-1) throw new IOException("Unexpected arcane mesh trailer");
			var builder=new class_287(triangles*36); builder.method_1328(class_293.class_5596.field_27379,class_290.field_1590);
			// Floats 0 to 2 become the position, 6 to 8 the colour with alpha 1, 9 and 10 the UV,
			// 3 to 5 the normal, and every vertex gets light value 15728880.
			for(int i=0;i<triangles;i++) { int o=i*11; builder.method_22912(vertices[o],vertices[o+1],vertices[o+2]).method_22915(vertices[o+6],vertices[o+7],vertices[o+8],1).method_22913(vertices[o+9],vertices[o+10]).method_22916(15728880).method_22914(vertices[o+3],vertices[o+4],vertices[o+5]).method_1344(); }
			var built=builder.method_1326(); var mesh=new class_291(class_291.class_8555.field_44793); mesh.method_1353();
			// If the upload throws, the new buffer is closed before rethrowing, and buffers are
			// unbound in every case.
			try { mesh.method_1352(built); } catch(RuntimeException e) { mesh.close(); throw e; } finally { class_291.method_1354(); class_286.method_43436(); } BigBangMod.LOGGER.info("ARCANE GPU MESH LOADED: {} {} triangles",name,triangles/3); return mesh;
		}catch(IOException e){ throw new IllegalStateException("Cannot load arcane mesh "+name,e); }
	}
}
