/*
 * Forwards server ticks, server shutdown and block edits to QuarkPending, and gives the PIRATE
 * entity its attributes; the block break and place listeners only observe and send each edited
 * server-level position to playerEdit.
 */
package hu.taldenex.quark;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "quark")
public final class QuarkEvents {
    /**
     * Each call adds a further set of listeners, so calling it twice would forward every event
     * twice.
     */
    public static void registerPending() {
        TickEvent.ServerTickEvent.Post.BUS.addListener(event -> QuarkPending.tick(event.server()));
        ServerStoppingEvent.BUS.addListener(event -> QuarkPending.stop(event.getServer()));
        BlockEvent.BreakEvent.BUS.addListener(event -> {
            // Client-side levels are ignored because playerEdit takes a ServerLevel.
            if (event.getLevel() instanceof ServerLevel sl) {
                QuarkPending.playerEdit(sl, event.getPos());
            }
            // Returning false leaves the break uncancelled.
            return false;
        });
        BlockEvent.EntityPlaceEvent.BUS.addListener(event -> {
            // Placements by non-player entities are skipped.
            if (event.getLevel() instanceof ServerLevel sl && event.getEntity() instanceof Player) {
                QuarkPending.playerEdit(sl, event.getPos());
            }
            return false;
        });
        BlockEvent.EntityMultiPlaceEvent.BUS.addListener(event -> {
            if (event.getLevel() instanceof ServerLevel sl && event.getEntity() instanceof Player) {
                // Each replaced position is reported separately, so a two-block placement makes
                // two playerEdit calls.
                for (BlockSnapshot snapshot : event.getReplacedBlockSnapshots()) {
                    QuarkPending.playerEdit(sl, snapshot.getPos());
                }
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // PIRATE reuses the skeleton attribute set.
        event.put(QuarkNative.PIRATE.get(), AbstractSkeleton.createAttributes().build());
    }
}
