/* Part of the stand-in (stubs/) of the game: a kind of entity and how it is made. */
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    /**
     * The game registers many more entity types; only these six exist here, so loadEntityRecursive
     * returns null for any other id.
     */
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Skeleton::new, MobCategory.MONSTER);
    public static final EntityType<Monster> ZOMBIE = register("zombie", Monster::new, MobCategory.MONSTER);
    public static final EntityType<Monster> SPIDER = register("spider", Monster::new, MobCategory.MONSTER);
    public static final EntityType<Parrot> PARROT = register("parrot", Parrot::new, MobCategory.CREATURE);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, MobCategory.MISC);
    public static final EntityType<Player> PLAYER = register("player", Player::new, MobCategory.MISC);

    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;
    private final ResourceKey<EntityType<?>> key;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, ResourceKey<EntityType<?>> key) {
        this.factory = factory; this.category = category; this.width = width; this.height = height; this.key = key;
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory, MobCategory category) {
        Identifier id = Identifier.parse(path);
        EntityType<T> type = Builder.of(factory, category).build(ResourceKey.create(Registries.ENTITY_TYPE, id));
        BuiltInRegistries.ENTITY_TYPE.register(id, type);
        return type;
    }

    public MobCategory getCategory() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public ResourceKey<EntityType<?>> key() { return key; }

    /**
     * Unlike the game's create, which may return null when the type's feature is not enabled in
     * the level, this stub always calls the factory and ignores the reason.
     */
    public T create(Level level, EntitySpawnReason reason) { return factory.create(this, level); }

    /** The entity of the tag's id with its passengers, each read from its tag and passed through the function; null when an id is unknown. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntitySpawnRequest request, Function<Entity, Entity> function) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(tag.getStringOr("id", "")));
        if (type == null) return null;
        Entity entity = type.create(level, request.reason());
        entity.load(tag);
        entity = function.apply(entity);
        if (entity == null) return null;
        for (Tag raw : tag.getListOrEmpty("Passengers")) {
            Entity passenger = raw instanceof CompoundTag passengerTag ? loadEntityRecursive(passengerTag, level, request, function) : null;
            if (passenger != null) passenger.startRiding(entity, true, false);
        }
        return entity;
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }

        /** Clients are not modelled, so the range is not kept. */
        public Builder<T> clientTrackingRange(int chunks) { return this; }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) { return new EntityType<>(factory, category, width, height, key); }
    }
}
