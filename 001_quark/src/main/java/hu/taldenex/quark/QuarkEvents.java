/*
 * Connects game events to QuarkPending and gives the pirate its attributes. Server ticks drive the
 * pending queue, shutdown stops it, and player block breaks and placements on server levels are
 * reported as player edits. registerPending adds its listeners straight onto each event's bus, so
 * it must be called once during mod construction, as QuarkNative does. The annotated attributes
 * handler is found through the class's event bus subscriber registration instead.
 */
package hu.taldenex.quark;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = QuarkNative.MOD_ID)
public final class QuarkEvents {
    public static void registerPending() {
        TickEvent.ServerTickEvent.Post.BUS.addListener(event -> QuarkPending.tick(event.server()));
        ServerStoppingEvent.BUS.addListener(event -> QuarkPending.stop(event.getServer()));
        BlockEvent.BreakEvent.BUS.addListener(event -> {
            if (event.getLevel() instanceof ServerLevel level)
                QuarkPending.playerEdit(level, event.getPos());
            // The listener only records the edit; returning false leaves the break uncancelled.
            return false;
        });
        BlockEvent.EntityPlaceEvent.BUS.addListener(event -> {
            if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Player)
                QuarkPending.playerEdit(level, event.getPos());
            return false;
        });
        BlockEvent.EntityMultiPlaceEvent.BUS.addListener(event -> {
            // Non-player placements and client levels are ignored. Every replaced snapshot is
            // reported, so each block of a multi-block placement counts as its own edit.
            if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Player)
                for (BlockSnapshot snapshot : event.getReplacedBlockSnapshots())
                    QuarkPending.playerEdit(level, snapshot.getPos());
            return false;
        });
        // The server is prepared while it is about to start, before any of the tick events that
        // drive the queue.
        ServerAboutToStartEvent.BUS.addListener((byte) -127, event ->
                QuarkPending.prepareServer(event.getServer()));
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // An entity type needs an attribute map before it can spawn, so the pirate reuses the
        // plain skeleton attributes.
        event.put(QuarkNative.PIRATE.get(), AbstractSkeleton.createAttributes().build());
    }
}
