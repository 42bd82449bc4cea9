/* Part of the stand-in (stubs/) of the loader: posted when a server stops, before it saves. */
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

public record ServerStoppingEvent(MinecraftServer getServer) {
    public static final EventBus<ServerStoppingEvent> BUS = new EventBus<>();
}
