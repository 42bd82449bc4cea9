/* Part of the stand-in (stubs/) of the game: reads and writes the binary NBT format, gzip-compressed or plain. */
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(input))), accounter);
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) { return readCompressed(input, accounter); }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
        write(tag, data);
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) { writeCompressed(tag, output); }
    }

    public static void write(CompoundTag tag, DataOutputStream output) throws IOException {
        output.writeByte(10);
        output.writeUTF("");
        tag.write(output);
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        if (input.readByte() != 10) throw new IOException("Root tag must be a named compound tag");
        input.readUTF();
        return (CompoundTag) readPayload(input, (byte) 10, accounter, 0);
    }

    private static Tag readPayload(DataInput input, byte type, NbtAccounter accounter, int depth) throws IOException {
        // Depth past 512 throws an IOException here. The game's NbtAccounter tracks depth itself
        // and throws its own unchecked exception instead.
        if (depth > 512) throw new IOException("NBT nested too deeply");
        switch (type) {
            case 1 -> { accounter.accountBytes(1); return ByteTag.valueOf(input.readByte()); }
            case 2 -> { accounter.accountBytes(2); return ShortTag.valueOf(input.readShort()); }
            case 3 -> { accounter.accountBytes(4); return IntTag.valueOf(input.readInt()); }
            case 4 -> { accounter.accountBytes(8); return LongTag.valueOf(input.readLong()); }
            case 5 -> { accounter.accountBytes(4); return FloatTag.valueOf(input.readFloat()); }
            case 6 -> { accounter.accountBytes(8); return DoubleTag.valueOf(input.readDouble()); }
            case 7 -> { int length = input.readInt(); accounter.accountBytes(4L + length); byte[] bytes = new byte[length]; input.readFully(bytes); return new ByteArrayTag(bytes); }
            case 8 -> { String text = input.readUTF(); accounter.accountBytes(2L + 2L * text.length()); return StringTag.valueOf(text); }
            case 9 -> {
                byte elementType = input.readByte(); int length = input.readInt(); accounter.accountBytes(5L + 4L * length);
                ListTag list = new ListTag();
                for (int i = 0; i < length; i++) list.add(readPayload(input, elementType, accounter, depth + 1));
                return list;
            }
            case 10 -> {
                CompoundTag compound = new CompoundTag(); accounter.accountBytes(48);
                for (byte child; (child = input.readByte()) != 0;) {
                    String key = input.readUTF(); accounter.accountBytes(36L + 2L * key.length());
                    compound.put(key, readPayload(input, child, accounter, depth + 1));
                }
                return compound;
            }
            case 11 -> { int length = input.readInt(); accounter.accountBytes(4L + 4L * length); int[] values = new int[length]; for (int i = 0; i < length; i++) values[i] = input.readInt(); return new IntArrayTag(values); }
            case 12 -> { int length = input.readInt(); accounter.accountBytes(4L + 8L * length); long[] values = new long[length]; for (int i = 0; i < length; i++) values[i] = input.readLong(); return new LongArrayTag(values); }
            default -> throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
