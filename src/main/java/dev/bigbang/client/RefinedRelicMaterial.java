/*
 * Loads per-part meshes from a binary resource format and draws them with a custom core shader.
 * The load happens the first time a part is drawn, and the result is cached by part name.
 * initialize must run first: its shader callback fills the static shader, and draw does nothing
 * until then. Its reload listener closes and forgets every cached mesh, so the next draw of each
 * part reads it again from the current resources. draw sets the Time and NormalMat uniforms and
 * then draws the cached mesh with the combined pose.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.bigbang.BigBangMod;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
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
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_5944;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RefinedRelicMaterial {
    public static class_5944 shader;
    private static final Map<String, class_291> GPU_MESHES = new HashMap<>();

    public static void initialize() {
        // The callback assigns the static field whenever the shader program is (re)created, using
        // the same vertex format field_1590 that upload builds meshes in.
        CoreShaderRegistrationCallback.EVENT.register(context -> context.register(BigBangMod.id("ornate_relic"), class_290.field_1590, program -> shader = program));
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override public class_2960 getFabricId() { return BigBangMod.id("ornate_gpu_meshes"); }
            @Override public void method_14491(class_3300 manager) {
                // Off the render thread the close is queued with recordRenderCall rather than run
                // directly. The map is cleared at once either way, so queued closes act on meshes
                // that draw can no longer reach.
                for (var mesh : GPU_MESHES.values()) if (RenderSystem.isOnRenderThread()) mesh.close(); else RenderSystem.recordRenderCall(mesh::close);
                GPU_MESHES.clear();
            }
        });
    }

    public static void draw(String part, class_4587 matrices, float age) {
        if (shader == null) return;
        RenderSystem.setShader(() -> shader);
        shader.method_34582("Time").method_1251(age);
        // The global model-view matrix is copied before multiplying, so it is not mutated; pose is
        // model-view times the current top entry of the matrix stack.
        Matrix4f pose = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(matrices.method_23760().method_23761());
        // The inverse-transpose of the pose's 3x3 part keeps normals perpendicular to surfaces
        // even under non-uniform scale.
        shader.method_34582("NormalMat").method_39978(new Matrix3f(pose).invert().transpose());
        // The first draw of a part loads it synchronously. If upload throws, computeIfAbsent
        // stores nothing and the exception leaves draw, so a later draw retries the load.
        var mesh = GPU_MESHES.computeIfAbsent(part, RefinedRelicMaterial::upload);
        mesh.method_1353();
        // The finally block runs both static calls even when the draw throws.
        try { mesh.method_34427(pose, RenderSystem.getProjectionMatrix(), shader); }
        finally { class_291.method_1354(); class_286.method_43436(); }
    }

    private static class_291 upload(String part) {
        // The resource is models/mesh/<part>.bbm in the mod namespace, read through a 64 KiB
        // buffer. A missing resource makes orElseThrow throw NoSuchElementException, which the
        // IOException handler below does not wrap.
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(class_310.method_1551().method_1478().method_14486(BigBangMod.id("models/mesh/" + part + ".bbm")).orElseThrow().method_14482(), 65536))) {
            // File signature "BBM1"
            if (input.readInt() != 0x42424D31) throw new IOException("Invalid mesh signature");
            int vertices = input.readInt();
            // The count must be whole triangles between 1 and 300000 vertices, e.g. 36 vertices
            // gives 12 triangles. The cap bounds the float array at 3.3 million entries.
            if (vertices <= 0 || vertices > 300_000 || vertices % 3 != 0) throw new IOException("Invalid triangle count");
            // Per vertex: position (3), normal (3), colour (3), uv (2)
            float[] stored = new float[vertices * 11];
            for (int vertex = 0; vertex < vertices; vertex++) {
                // The group index is range-checked to 0..5 but not kept.
                int group = input.readInt();
                if (group < 0 || group > 5) throw new IOException("Invalid part group");
                for (int component = 0; component < 11; component++) {
                    float value = input.readFloat();
                    if (!Float.isFinite(value)) throw new IOException("Non-finite mesh vertex");
                    stored[vertex * 11 + component] = value;
                }
            }
            // The stream must end exactly after the last vertex: each vertex is a 4-byte group
            // plus 11 big-endian floats (48 bytes), so 3 vertices make a file of 8 + 144 = 152
            // bytes.
            if (input.read() != -1) throw new IOException("Unexpected mesh trailer");
            var builder = new class_287(vertices * class_290.field_1590.method_1362());
            builder.method_1328(class_293.class_5596.field_27379, class_290.field_1590);
            // Stored order is position, normal, colour, uv, but the builder takes position, colour
            // (alpha fixed at 1), uv, the constant 0xF000F0, then normal, hence the index jumps.
            for (int vertex = 0; vertex < vertices; vertex++) {
                int base = vertex * 11;
                builder.method_22912(stored[base], stored[base + 1], stored[base + 2])
                    .method_22915(stored[base + 6], stored[base + 7], stored[base + 8], 1f)
                    .method_22913(stored[base + 9], stored[base + 10])
                    .method_22916(0xF000F0)
                    .method_22914(stored[base + 3], stored[base + 4], stored[base + 5])
                    .method_1344();
            }
            var data = builder.method_1326();
            class_291 mesh = new class_291(class_291.class_8555.field_44793);
            mesh.method_1353();
            // If filling the mesh throws, it is closed before the exception propagates, so no
            // half-filled mesh is cached.
            try { mesh.method_1352(data); }
            catch (RuntimeException exception) { mesh.close(); throw exception; }
            finally { class_291.method_1354(); class_286.method_43436(); }
            BigBangMod.LOGGER.info("ORNATE GPU MESH LOADED: {} {} triangles", part, vertices / 3);
            return mesh;
        } catch (IOException exception) {
            // Format and read errors are rethrown unchecked with the part name attached.
            throw new IllegalStateException("Cannot load original ornate mesh " + part, exception);
        }
    }

    private RefinedRelicMaterial() {}
}
