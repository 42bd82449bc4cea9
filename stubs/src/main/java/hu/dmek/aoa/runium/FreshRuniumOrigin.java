/* Part of the stand-in (stubs/) of the other mods: remembers chunks witnessed while they were still generating. */
package hu.dmek.aoa.runium;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkType;

public final class FreshRuniumOrigin {
    private FreshRuniumOrigin() {}

    private static final Map<ServerLevel, Set<ChunkPos>> WITNESSED = new WeakHashMap<>();

    private static synchronized Set<ChunkPos> of(ServerLevel level) { return WITNESSED.computeIfAbsent(level, ignored -> ConcurrentHashMap.newKeySet()); }

    /** True for a chunk that is still a proto chunk, which is then remembered as witnessed. */
    public static boolean witnessedProto(ChunkAccess chunk) {
        if (chunk.getPersistedStatus().getChunkType() != ChunkType.PROTOCHUNK) return false;
        of(chunk.getLevel()).add(chunk.getPos());
        return true;
    }

    public static boolean witnessed(ServerLevel level, LevelChunk chunk) { return of(level).contains(chunk.getPos()); }

    /** True for a witnessed chunk that the level has since saved as full. */
    public static boolean hasFullWitness(ServerLevel level, ChunkPos pos) { return of(level).contains(pos) && level.getChunkSource().isSavedFull(pos); }
}
