/*
 * Mod entry point. It declares deferred registries for a world-generation feature type, the pirate
 * entity type and two chunk ticket types, then attaches them to the mod bus group while the mod is
 * being constructed. After that, construction installs the direct bus listeners of
 * QuarkWorldFeature and QuarkEvents. Registry entries and listeners are therefore in place before
 * registry events and server events fire.
 */
package hu.taldenex.quark;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

@Mod(QuarkNative.MOD_ID)
public final class QuarkNative {
    public static final String MOD_ID = "quark";

    /**
     * Builds identifiers in the mod's namespace; for example, id("pirate") gives quark:pirate.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    public static final DeferredRegister<MapCodec<? extends Feature>> FEATURES =
            DeferredRegister.create(Registries.FEATURE_TYPE, MOD_ID);
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);
    public static final DeferredRegister<TicketType> TICKETS =
            DeferredRegister.create(Registries.TICKET_TYPE, MOD_ID);
    /**
     * The first TicketType argument is a timeout in ticks and the second is a flags value. A
     * timeout of 0 means the pending-generation ticket never expires on its own, while the
     * actor-readiness ticket lapses after 200 ticks.
     */
    public static final RegistryObject<TicketType> PENDING_TICKET = TICKETS.register(
            "pending_generation",
            () -> new TicketType(0L, 10));
    public static final RegistryObject<TicketType> BOOTSTRAP_ACTOR_TICKET = TICKETS.register(
            "bootstrap_actor_readiness",
            () -> new TicketType(200L, 14));

    public static final RegistryObject<MapCodec<QuarkWorldFeature>> WORLD = FEATURES.register(
            "retained_world",
            () -> QuarkWorldFeature.CODEC);
    /**
     * A 0.6 by 1.99 block monster that clients track within 8 chunks. The resource key passed to
     * build must name the same id as the registration.
     */
    public static final RegistryObject<EntityType<Pirate>> PIRATE = ENTITIES.register(
            "pirate",
            () -> EntityType.Builder.of(Pirate::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.99F)
                    .clientTrackingRange(8)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id("pirate"))));

    public QuarkNative(FMLJavaModLoadingContext context) {
        BusGroup group = context.getModBusGroup();
        // Each deferred register must be attached before construction ends, or its entries are
        // never added to the game registries.
        FEATURES.register(group);
        ENTITIES.register(group);
        TICKETS.register(group);
        QuarkWorldFeature.registerPending();
        QuarkEvents.registerPending();
    }
}
