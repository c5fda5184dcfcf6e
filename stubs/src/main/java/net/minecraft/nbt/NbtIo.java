// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip-compressed binary NBT files. The format is the usual named-tag layout: type byte, name,
 * payload. Reading charges every decompressed byte to the NbtAccounter.
 */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        DataInputStream in = new DataInputStream(new Counting(
                new BufferedInputStream(new GZIPInputStream(stream)), accounter));
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return readCompound(in, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writeCompound(out, tag);
        out.flush();
        out.close();
    }

    // ---- writing ----

    private static void writeCompound(DataOutput out, CompoundTag tag) throws IOException {
        for (String key : tag.keySet()) {
            Object v = tag.rawValue(key);
            out.writeByte(typeOf(v));
            out.writeUTF(key);
            writePayload(out, v);
        }
        out.writeByte(Tag.TAG_END);
    }

    private static byte typeOf(Object v) throws IOException {
        if (v instanceof Byte) {
            return Tag.TAG_BYTE;
        } else if (v instanceof Short) {
            return Tag.TAG_SHORT;
        } else if (v instanceof Integer) {
            return Tag.TAG_INT;
        } else if (v instanceof Long) {
            return Tag.TAG_LONG;
        } else if (v instanceof Float) {
            return Tag.TAG_FLOAT;
        } else if (v instanceof Double) {
            return Tag.TAG_DOUBLE;
        } else if (v instanceof byte[]) {
            return Tag.TAG_BYTE_ARRAY;
        } else if (v instanceof String) {
            return Tag.TAG_STRING;
        } else if (v instanceof int[]) {
            return Tag.TAG_INT_ARRAY;
        } else if (v instanceof long[]) {
            return Tag.TAG_LONG_ARRAY;
        } else if (v instanceof Tag t) {
            return t.getId();
        }
        throw new IOException("Cannot write NBT value " + v);
    }

    private static void writePayload(DataOutput out, Object v) throws IOException {
        if (v instanceof Byte b) {
            out.writeByte(b);
        } else if (v instanceof Short s) {
            out.writeShort(s);
        } else if (v instanceof Integer i) {
            out.writeInt(i);
        } else if (v instanceof Long l) {
            out.writeLong(l);
        } else if (v instanceof Float f) {
            out.writeFloat(f);
        } else if (v instanceof Double d) {
            out.writeDouble(d);
        } else if (v instanceof byte[] a) {
            out.writeInt(a.length);
            out.write(a);
        } else if (v instanceof String s) {
            out.writeUTF(s);
        } else if (v instanceof int[] a) {
            out.writeInt(a.length);
            for (int x : a) {
                out.writeInt(x);
            }
        } else if (v instanceof long[] a) {
            out.writeInt(a.length);
            for (long x : a) {
                out.writeLong(x);
            }
        } else if (v instanceof ListTag list) {
            out.writeByte(list.getElementType());
            out.writeInt(list.size());
            for (Tag t : list) {
                writePayload(out, t);
            }
        } else if (v instanceof CompoundTag c) {
            writeCompound(out, c);
        } else {
            throw new IOException("Cannot write NBT value " + v);
        }
    }

    // ---- reading ----

    private static CompoundTag readCompound(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.pushDepth();
        CompoundTag tag = new CompoundTag();
        byte type;
        while ((type = in.readByte()) != Tag.TAG_END) {
            String key = in.readUTF();
            tag.putRaw(key, readPayload(in, type, accounter));
        }
        accounter.popDepth();
        return tag;
    }

    private static Object readPayload(DataInput in, byte type, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE:
                return in.readByte();
            case Tag.TAG_SHORT:
                return in.readShort();
            case Tag.TAG_INT:
                return in.readInt();
            case Tag.TAG_LONG:
                return in.readLong();
            case Tag.TAG_FLOAT:
                return in.readFloat();
            case Tag.TAG_DOUBLE:
                return in.readDouble();
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[length(in, 1, accounter)];
                in.readFully(a);
                return a;
            }
            case Tag.TAG_STRING:
                return in.readUTF();
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[length(in, 4, accounter)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[length(in, 8, accounter)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return a;
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                byte elementType = in.readByte();
                int n = length(in, 1, accounter);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) {
                    // The game reads lists of any element kind, primitive ones included; here each
                    // element must come back as a nested Tag, so a list of numbers, strings or
                    // arrays ends the whole read with an IOException.
                    Object element = readPayload(in, elementType, accounter);
                    if (!(element instanceof Tag t)) {
                        throw new IOException("Lists of primitive NBT values are not supported by the stand-in");
                    }
                    list.add(t);
                }
                accounter.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND:
                return readCompound(in, accounter);
            default:
                throw new IOException("Invalid NBT tag type " + type);
        }
    }

    /** An array/list length, checked against the quota before allocating. */
    private static int length(DataInput in, int elementBytes, NbtAccounter accounter) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("Negative NBT length " + n);
        }
        accounter.checkAllocation((long) n * elementBytes);
        return n;
    }

    /** Charges each byte read to the accounter. */
    private static final class Counting extends FilterInputStream {
        private final NbtAccounter accounter;

        Counting(InputStream in, NbtAccounter accounter) {
            super(in);
            this.accounter = accounter;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                accounter.accountBytes(1);
            }
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            int n = super.read(buf, off, len);
            if (n > 0) {
                accounter.accountBytes(n);
            }
            return n;
        }
    }
}
