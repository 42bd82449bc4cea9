/* Part of the stand-in (stubs/) of the game: quarter turns about the vertical axis, clockwise seen from above. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction rotate(Direction direction) {
        Direction result = direction;
        for (int i = 0; i < ordinal(); i++) result = result.getClockWise();
        return result;
    }
}
