/* Part of the stand-in (stubs/) of the loader: posted on each mod's bus group once for each registry, to fill it. */
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public record RegisterEvent(ResourceKey<?> registryKey) {
    public static EventBus<RegisterEvent> getBus(BusGroup group) { return group.bus(RegisterEvent.class); }
}
