/* Part of the stand-in (stubs/) of the game's client: the renderer provider of each kind of entity. */
package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    private EntityRenderers() {}

    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new ConcurrentHashMap<>();

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) { PROVIDERS.put(type, provider); }

    /** A new renderer of that kind; an error when none is registered. */
    public static EntityRenderer<?, ?> create(EntityType<?> type) {
        EntityRendererProvider<?> provider = PROVIDERS.get(type);
        if (provider == null) throw new IllegalStateException("No renderer for " + type.key().identifier());
        return provider.create(new EntityRendererProvider.Context());
    }
}
