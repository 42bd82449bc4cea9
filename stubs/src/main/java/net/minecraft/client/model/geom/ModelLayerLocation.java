/* Part of the stand-in (stubs/) of the game's client: names one layer of an entity model. */
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {}
