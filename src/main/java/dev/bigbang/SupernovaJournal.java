/*
 * Appends Supernova replacement records to a file from which read can rebuild the State. The
 * constructor creates the file and forces a metadata header. batch, actorDone and complete then
 * append checksummed frames, and each frame is forced to disk before the in-memory State changes.
 * complete also closes and retires the file. read parses the same layout into a fresh State and
 * stops at a clean end of file, at a truncated last frame, or after the completion record.
 */
package dev.bigbang;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

/**
 * Durable write-ahead log of Supernova replacement state.
 */
public final class SupernovaJournal implements AutoCloseable {
    /**
     * First int of every file; read rejects any other value.
     */
    public static final int MAGIC = 0x534E5631;
    /**
     * Upper bound on distinct positions in the State, enforced both when writing and when
     * replaying.
     */
    public static final int MAX_CHANGES = 12_000_000;
    /**
     * Also bounds frame length on read: 5 + 4096 × 16 = 65 541 bytes.
     */
    public static final int MAX_BATCH = 4096;

    public final Path path;
    public final State state;
    private FileChannel channel;
    private final Retirer retirer;
    /**
     * Stays null unless complete could not retire the file; complete still returns normally in
     * that case.
     */
    public IOException retirementFailure;

    public record Meta(UUID cast, String dimension, UUID owner, boolean gravity,
            double x, double y, double z, int registryFingerprint) {}

    public record Change(long position, int original, int expected) {}

    public static final class State {
        public final Meta meta;
        private final SupernovaLedger ledger = new SupernovaLedger();
        /**
         * These fields refer to the ledger's own maps, so they reflect every add.
         */
        public final Map<Long, Integer> original = ledger.original;
        public final Map<Long, Integer> expected = ledger.expected;
        public boolean actorDone;
        public boolean complete;
        public boolean tornTail;

        State(Meta meta) { this.meta = meta; }

        void add(Change change) {
            // Negative states are rejected; at the limit, only positions already present may still
            // be added.
            if (change.original < 0 || change.expected < 0
                    || (ledger.size() >= MAX_CHANGES && !ledger.contains(change.position)))
                throw new IllegalArgumentException("Supernova journal limit");
            ledger.add(change.position, change.original, change.expected);
        }
        public int cellCount() { return ledger.size(); }
        public long retainedPrimitiveBytes() { return ledger.retainedPrimitiveBytes(); }
        public int sectionCount() { return ledger.sectionCount(); }
        public void forEachChange(SupernovaLedger.Visitor visitor) { ledger.forEach(visitor); }
        public int original(long position, int fallback) { return ledger.original(position, fallback); }
        public int expected(long position, int fallback) { return ledger.expected(position, fallback); }
    }

    @FunctionalInterface interface Retirer { void retire(Path path) throws IOException; }

    public SupernovaJournal(Path path, Meta meta) throws IOException { this(path, meta, Files::deleteIfExists); }

    SupernovaJournal(Path path, Meta meta, Retirer retirer) throws IOException {
        validate(meta);
        this.path = path;
        this.retirer = Objects.requireNonNull(retirer);
        state = new State(meta);
        Files.createDirectories(path.getParent());
        // CREATE_NEW fails if the file already exists, so an existing journal is never
        // overwritten.
        channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header order must match read exactly: magic, cast UUID as two longs, dimension via
        // writeUTF, owner UUID, gravity, x, y, z, fingerprint.
        out.writeInt(MAGIC); uuid(out, meta.cast); out.writeUTF(meta.dimension); uuid(out, meta.owner);
        out.writeBoolean(meta.gravity); out.writeDouble(meta.x); out.writeDouble(meta.y); out.writeDouble(meta.z);
        out.writeInt(meta.registryFingerprint);
        // Forced with metadata so the new file and its header are durable before any frame.
        write(bytes.toByteArray(), true);
    }

    private static void validate(Meta m) {
        // Shared with read, so a header the constructor would refuse is also refused during
        // replay.
        if (m.dimension.length() > 256 || !Double.isFinite(m.x) || !Double.isFinite(m.y) || !Double.isFinite(m.z))
            throw new IllegalArgumentException("Invalid Supernova journal metadata");
    }
    private static void uuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits()); out.writeLong(id.getLeastSignificantBits());
    }
    private static UUID uuid(DataInputStream in) throws IOException { return new UUID(in.readLong(), in.readLong()); }

    private void write(byte[] bytes, boolean metadata) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        while (b.hasRemaining()) channel.write(b);
        channel.force(metadata);
    }
    private void frame(byte[] bytes) throws IOException {
        CRC32 crc = new CRC32(); crc.update(bytes);
        // Frame layout is an int payload length, the payload, then an int CRC32 of the payload
        // alone; a one-byte payload takes 9 bytes on disk.
        ByteBuffer b = ByteBuffer.allocate(8 + bytes.length).putInt(bytes.length).put(bytes).putInt((int) crc.getValue());
        write(b.array(), false);
    }

    public void batch(List<Change> changes) throws IOException {
        if (changes.isEmpty()) return;
        if (changes.size() > MAX_BATCH) throw new IllegalArgumentException("Supernova batch limit");
        // Limits are checked before anything is written, so a rejected batch leaves both the file
        // and State unchanged; the sets count a repeated position or section once.
        LongOpenHashSet newPositions = new LongOpenHashSet();
        LongOpenHashSet newSections = new LongOpenHashSet();
        for (Change change : changes) {
            if (change.original < 0 || change.expected < 0) throw new IllegalArgumentException("Negative state");
            if (!state.ledger.contains(change.position)) newPositions.add(change.position);
            if (!state.ledger.hasSection(change.position)) newSections.add(SupernovaLedger.section(change.position));
        }
        if (state.original.size() + newPositions.size() > MAX_CHANGES) {
            throw new IllegalArgumentException("Supernova WAL full");
        }
        if (state.sectionCount() + newSections.size() > 10_000) {
            throw new IllegalArgumentException("Supernova WAL section memory ceiling");
        }
        // The payload is opcode 1, the change count, then 16 bytes per change, so three changes
        // make 53 bytes.
        ByteBuffer b = ByteBuffer.allocate(5 + changes.size() * 16).put((byte) 1).putInt(changes.size());
        for (Change change : changes) b.putLong(change.position).putInt(change.original).putInt(change.expected);
        frame(b.array());
        // Applied only after the frame is forced; the pre-checks above mean State.add cannot reach
        // its own limit here.
        for (Change change : changes) state.add(change);
    }

    public void actorDone() throws IOException {
        frame(new byte[]{2});
        state.actorDone = true;
    }

    public void complete() throws IOException {
        frame(new byte[]{6});
        state.complete = true;
        // The channel is closed before the retirer acts on the file. If the frame write throws,
        // complete stays false and the channel stays open.
        close();
        try {
            retirer.retire(path);
        } catch (IOException failure) {
            retirementFailure = failure;
            Logger.getLogger(SupernovaJournal.class.getName()).log(Level.WARNING,
                    "Completed Supernova WAL retained for cleanup: " + path, failure);
        }
    }

    @Override public void close() throws IOException {
        // A second call finds channel null and does nothing.
        if (channel != null) { channel.close(); channel = null; }
    }

    public static State read(Path path) throws IOException {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
            if (in.readInt() != MAGIC) throw new IOException("Unknown Supernova WAL");
            Meta meta = new Meta(uuid(in), in.readUTF(), uuid(in), in.readBoolean(),
                    in.readDouble(), in.readDouble(), in.readDouble(), in.readInt());
            // Invalid metadata is reported as IOException, like other corrupt input.
            try { validate(meta); } catch (IllegalArgumentException e) { throw new IOException(e); }
            State result = new State(meta);
            while (true) {
                int length;
                // End of file exactly at a frame boundary ends replay normally.
                try { length = in.readInt(); } catch (EOFException ignored) { break; }
                if (length < 1 || length > 5 + MAX_BATCH * 16) throw new IOException("Invalid Supernova frame length");
                byte[] data = new byte[length];
                int crc;
                // A frame cut short sets tornTail and stops reading, whereas a complete frame with
                // a bad checksum throws.
                try { in.readFully(data); crc = in.readInt(); } catch (EOFException ignored) { result.tornTail = true; break; }
                CRC32 sum = new CRC32(); sum.update(data);
                if ((int) sum.getValue() != crc) throw new IOException("Supernova WAL checksum mismatch");
                try (DataInputStream frame = new DataInputStream(new ByteArrayInputStream(data))) {
                    int opcode = frame.readUnsignedByte();
                    if (opcode == 1) {
                        int count = frame.readInt();
                        // count must match the frame length exactly; for example, three changes
                        // need 53 bytes.
                        if (count < 1 || count > MAX_BATCH || length != 5 + count * 16)
                            throw new IOException("Invalid Supernova batch");
                        for (int i = 0; i < count; i++)
                            result.add(new Change(frame.readLong(), frame.readInt(), frame.readInt()));
                    } else if (opcode == 2 && length == 1) {
                        result.actorDone = true;
                    } else if (opcode == 6 && length == 1) {
                        // Nothing after the completion record is read.
                        result.complete = true;
                        break;
                    } else throw new IOException("Invalid Supernova opcode");
                } catch (IllegalArgumentException e) { throw new IOException(e); }
            }
            // The result may lack complete or actorDone, so callers must check those flags.
            return result;
        }
    }
}
