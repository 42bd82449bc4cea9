/* Part of the stand-in (stubs/) of the game's client: what a renderer draws an entity from. */
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {}
