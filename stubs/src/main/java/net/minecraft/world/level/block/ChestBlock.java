/* Part of the stand-in (stubs/) of the game: a chest, facing a horizontal direction. */
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class ChestBlock extends Block implements EntityBlock {
    /**
     * Only facing here, while the game's chest also has type and waterlogged properties.
     */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));

    public ChestBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected List<Property<?>> stateProperties() { return List.of(FACING); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return BlockEntityType.CHEST.create(pos, state); }
}
