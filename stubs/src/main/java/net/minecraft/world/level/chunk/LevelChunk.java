/* Part of the stand-in (stubs/) of the game: a fully generated chunk in a live level. */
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

public class LevelChunk extends ChunkAccess {
    public LevelChunk(ServerLevel level, ChunkPos pos, BlockState[] states, Map<BlockPos, BlockEntity> blockEntities, List<Entity> entities) {
        super(level, pos, states, blockEntities, entities);
    }

    @Override public ChunkStatus getPersistedStatus() { return ChunkStatus.FULL; }
}
