/* Part of the stand-in (stubs/) of the game: the attributes of each kind of living entity, the game's and those the mods give. */
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;

public final class DefaultAttributes {
    private DefaultAttributes() {}

    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>(Map.of(
            EntityType.SKELETON, AbstractSkeleton.createAttributes().build(),
            EntityType.ZOMBIE, AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED, 0.23).add(Attributes.ATTACK_DAMAGE, 3.0).build(),
            EntityType.SPIDER, AttributeSupplier.builder().add(Attributes.MAX_HEALTH, 16.0).add(Attributes.MOVEMENT_SPEED, 0.3).build(),
            EntityType.PARROT, AttributeSupplier.builder().add(Attributes.MAX_HEALTH, 6.0).add(Attributes.MOVEMENT_SPEED, 0.2).build(),
            EntityType.ARMOR_STAND, AttributeSupplier.builder().add(Attributes.MAX_HEALTH).build(),
            EntityType.PLAYER, AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED, 0.1).build()));

    /** The supplier of that kind, or null. */
    public static AttributeSupplier getSupplier(EntityType<?> type) { return SUPPLIERS.get(type); }

    /** Gives a kind its attributes; a kind is given them once. */
    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        if (SUPPLIERS.putIfAbsent(type, supplier) != null) throw new IllegalStateException("Duplicate attributes for " + type.key().identifier());
    }
}
