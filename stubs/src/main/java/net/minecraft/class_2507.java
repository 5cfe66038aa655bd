// Stand-in for the host's NbtIo (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Compounds stored gzipped: the compound type id, an empty name, then the compound's payload. */
public class class_2507 {
	public static class_2487 method_10629(InputStream stream) throws IOException { // readCompressed
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
			byte type = in.readByte();
			if (type != NbtElement.COMPOUND) throw new IOException("Root tag must be a compound, found type " + type);
			in.readUTF();
			return (class_2487) NbtElement.read(type, in);
		}
	}
	public static void method_10634(class_2487 nbt, OutputStream stream) throws IOException { // writeCompressed
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
			out.writeByte(NbtElement.COMPOUND);
			out.writeUTF("");
			nbt.write(out);
		}
	}
}
