/*
 * Stores each player's saved return point as JSON keyed by UUID, and validates every entry on both
 * read and write. read parses the whole file with Gson, checks each entry and turns any runtime
 * parse failure into an IOException, so a damaged file is reported rather than read as empty.
 * write validates first, then writes the JSON to a sibling .tmp file and forces it to disk. Only
 * after that does a Mover replace the live path; the package-private overload lets the caller
 * supply the move step.
 */
package dev.bigbang;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;

/** Durable home ledger with write-then-atomic-replace. */
public final class ShatteredEarthReturnStore {
    private static final Gson GSON = new Gson();
    private ShatteredEarthReturnStore() {}
    public record Point(String dimension, double x, double y, double z, float yaw, float pitch) {}

    /**
     * A single bad entry rejects the whole map. The dimension must match the namespace:path
     * pattern and must not be bigbang100x:shattered_earth, and the coordinates and angles must
     * pass ShatteredEarthMath.validReturn.
     */
    private static void validate(UUID player, Point point) throws IOException {
        if (player != null && point != null && point.dimension() != null
                && point.dimension().matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                && !point.dimension().equals("bigbang100x:shattered_earth")
                && ShatteredEarthMath.validReturn(point.x(), point.y(), point.z(), point.yaw(), point.pitch())) return;
        throw new IOException("Invalid saved return point");
    }

    /** Reads the ledger. A corrupt or invalid file is retained, never treated as empty. */
    public static Map<UUID, Point> read(Path path) throws IOException {
        // A missing file is the only case that yields an empty map; an existing file that parses
        // to null throws instead.
        if (!Files.exists(path)) return Map.of();
        try (var reader = Files.newBufferedReader(path)) {
            Map<UUID, Point> points = GSON.fromJson(reader, new TypeToken<Map<UUID, Point>>() {}.getType());
            if (points == null) throw new IOException("Empty return ledger");
            for (var entry : points.entrySet()) validate(entry.getKey(), entry.getValue());
            // Map.copyOf returns an unmodifiable copy and rejects null keys or values, which
            // validate has already excluded.
            return Map.copyOf(points);
        } catch (RuntimeException failure) {
            throw new IOException("Malformed return ledger retained", failure);
        }
    }

    /** Durably replaces the live ledger. The live file survives every failure. */
    @FunctionalInterface interface Mover { void move(Path source, Path target) throws IOException; }

    public static void write(Path path, Map<UUID, Point> points) throws IOException {
        write(path, points, ShatteredEarthReturnStore::atomicThenReplace);
    }

    private static void atomicThenReplace(Path source, Path target) throws IOException {
        // ATOMIC_MOVE is tried first; where the filesystem cannot do it, a plain replacing move is
        // used instead.
        try { Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException unsupported) { Files.move(source, target, StandardCopyOption.REPLACE_EXISTING); }
    }

    static void write(Path path, Map<UUID, Point> points, Mover mover) throws IOException {
        // Validating before any disk access means an invalid map leaves the live file untouched.
        for (var entry : points.entrySet()) validate(entry.getKey(), entry.getValue());
        Files.createDirectories(path.getParent());
        // The temp file sits beside the target so the move stays within one directory, as an
        // atomic move requires the same filesystem.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        var bytes = ByteBuffer.wrap(GSON.toJson(points).getBytes(StandardCharsets.UTF_8));
        try (var channel = FileChannel.open(temp, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            while (bytes.hasRemaining()) channel.write(bytes);
            // force(true) flushes content and metadata before the move, so the replaced file is
            // not left with unwritten bytes.
            channel.force(true);
        }
        // If the move fails, the live file keeps its previous contents and the .tmp file stays
        // behind.
        mover.move(temp, path);
    }
}
