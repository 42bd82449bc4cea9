/* Part of the stand-in (stubs/) of the game: a chunk still generating: terrain only, then with its features run. */
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ProtoChunk extends ChunkAccess {
    private ChunkStatus status = ChunkStatus.NOISE;

    public ProtoChunk(ServerLevel level, ChunkPos pos) { super(level, pos); }

    public ProtoChunk(ServerLevel level, ChunkPos pos, BlockState[] states, Map<BlockPos, BlockEntity> blockEntities, List<Entity> entities, ChunkStatus status) {
        super(level, pos, states, blockEntities, entities);
        this.status = status;
    }

    @Override public ChunkStatus getPersistedStatus() { return status; }
    public void setPersistedStatus(ChunkStatus status) { this.status = status; }

    /** The full chunk this one becomes, with the same contents. */
    public LevelChunk toFull() { return new LevelChunk(level, pos, states, blockEntities, entities); }
}
