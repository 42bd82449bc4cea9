/* Part of the stand-in (stubs/) of the game: a chunk column's blocks, block entities and entities, still generating or full. */
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Keeps one flat array of states for the whole column, filled with air when created, plus a
 * block-entity map and an entity list, where the game splits a column into sections. Its
 * setBlockState returns whether anything changed, unlike the game's, which returns the previous
 * state.
 */
public abstract class ChunkAccess {
    protected final ServerLevel level;
    protected final ChunkPos pos;
    protected final BlockState[] states;
    protected final Map<BlockPos, BlockEntity> blockEntities;
    protected final List<Entity> entities;

    protected ChunkAccess(ServerLevel level, ChunkPos pos, BlockState[] states, Map<BlockPos, BlockEntity> blockEntities, List<Entity> entities) {
        this.level = level; this.pos = pos; this.states = states; this.blockEntities = blockEntities; this.entities = entities;
    }

    protected ChunkAccess(ServerLevel level, ChunkPos pos) {
        this(level, pos, new BlockState[16 * 16 * level.getHeight()], new LinkedHashMap<>(), new ArrayList<>());
        java.util.Arrays.fill(states, Blocks.AIR.defaultBlockState());
    }

    public abstract ChunkStatus getPersistedStatus();
    public ChunkPos getPos() { return pos; }
    public ServerLevel getLevel() { return level; }

    private int index(BlockPos at) { return ((at.getY() - level.getMinY()) * 16 + (at.getZ() & 15)) * 16 + (at.getX() & 15); }

    public BlockState getBlockState(BlockPos at) { return level.isOutsideBuildHeight(at) ? Blocks.AIR.defaultBlockState() : states[index(at)]; }

    /** Sets the state, dropping the old block entity and making the new block's; false when nothing changed. */
    public boolean setBlockState(BlockPos at, BlockState state) {
        if (level.isOutsideBuildHeight(at)) return false;
        int index = index(at);
        if (states[index].equals(state)) return false;
        states[index] = state;
        blockEntities.remove(at.immutable());
        if (state.getBlock() instanceof EntityBlock block) blockEntities.put(at.immutable(), block.newBlockEntity(at.immutable(), state));
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos at) { return blockEntities.get(at); }
    public Map<BlockPos, BlockEntity> blockEntities() { return blockEntities; }
    public List<Entity> entities() { return entities; }

    /** The y of the first air above the highest non-air block of the column. */
    public int surface(int x, int z) {
        for (int y = level.getMaxY(); y >= level.getMinY(); y--) if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        return level.getMinY();
    }
}
