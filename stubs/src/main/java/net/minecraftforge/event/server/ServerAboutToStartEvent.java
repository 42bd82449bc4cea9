/* Part of the stand-in (stubs/) of the loader: posted when a server starts, before any level data is read. */
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public record ServerAboutToStartEvent(MinecraftServer getServer) {
    public static final EventBus<ServerAboutToStartEvent> BUS = new EventBus<>();
}
