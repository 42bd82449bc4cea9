/* Part of the stand-in (stubs/) of the game: a kind of chunk ticket; a timeout of 0 ticks never lapses. */
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {}
