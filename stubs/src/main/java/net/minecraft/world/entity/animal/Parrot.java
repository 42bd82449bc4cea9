/* Part of the stand-in (stubs/) of the game: the parrot. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Parrot extends Mob {
    public Parrot(EntityType<? extends Parrot> type, Level level) { super(type, level); }
}
