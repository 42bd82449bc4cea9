/*
 * A skeleton-based mob whose constructor marks every instance persistence-required, so it is
 * exempt from normal despawning.
 */
package hu.taldenex.quark;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.level.Level;

public final class Pirate extends Skeleton {
    public Pirate(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }
}
