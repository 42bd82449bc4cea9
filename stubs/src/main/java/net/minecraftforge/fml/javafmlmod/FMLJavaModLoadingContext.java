/* Part of the stand-in (stubs/) of the loader: what a mod is given while it is constructed. */
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;

public final class FMLJavaModLoadingContext {
    private final String modId;
    private final BusGroup modBusGroup = new BusGroup();

    public FMLJavaModLoadingContext(String modId) { this.modId = modId; }

    public String modId() { return modId; }
    public BusGroup getModBusGroup() { return modBusGroup; }
}
