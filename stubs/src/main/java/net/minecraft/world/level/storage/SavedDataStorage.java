/* Part of the stand-in (stubs/) of the game: a level's saved data, kept in DATA/NS/PATH.dat as gzip NBT {DataVersion, data}. */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataStorage {
    private final Path dataDir;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public SavedDataStorage(Path dataDir, Object fixer, RegistryAccess registries) { this.dataDir = dataDir; }

    private Path file(SavedDataType<?> type) { return type.id().withSuffix(".dat").resolveAgainst(dataDir); }

    /** The data of that kind: cached, read from its file, or else new. */
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) { data = type.constructor().get(); cache.put(type, data); }
        return data;
    }

    /** The data of that kind, cached or read from its file; null when there is none. */
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        @SuppressWarnings("unchecked") T data = (T) cache.get(type);
        if (data != null || !Files.exists(file(type))) return data;
        try {
            CompoundTag tag = readTagFromDisk(file(type), type.dataFixType(), SharedConstants.getCurrentVersion().dataVersion().version());
            data = type.codec().parse(NbtOps.INSTANCE, tag.getCompoundOrEmpty("data")).getOrThrow();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        cache.put(type, data);
        return data;
    }

    /** The whole file; data written by a later version than this one is refused, as nothing can fix it down. */
    public CompoundTag readTagFromDisk(Path file, Object fixType, int dataVersion) throws IOException {
        CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        if (tag.getIntOr("DataVersion", 0) > dataVersion) throw new IOException("Saved data from a newer version: " + file);
        return tag;
    }

    /** Writes every dirty data now. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized void saveAndJoin() {
        for (Map.Entry<SavedDataType<?>, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
            root.put("data", (net.minecraft.nbt.Tag) ((SavedDataType) entry.getKey()).codec().encodeStart(NbtOps.INSTANCE, entry.getValue()).getOrThrow());
            try {
                Path file = file(entry.getKey());
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(root, file);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            entry.getValue().setDirty(false);
        }
    }
}
