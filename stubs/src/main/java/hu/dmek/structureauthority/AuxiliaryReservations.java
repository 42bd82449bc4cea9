/* Part of the stand-in (stubs/) of the other mods: reservations of fully generated boxes, open until completed. */
package hu.dmek.structureauthority;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class AuxiliaryReservations {
    private AuxiliaryReservations() {}

    public record Entry(long id, String owner, BoundingBox box) {}

    private record Open(ServerLevel level, Entry entry) {}

    private static final List<Open> OPEN = new ArrayList<>();
    private static final AtomicLong IDS = new AtomicLong();

    /** Grants the box when every chunk of it is loaded and full and no open reservation of the level meets it. */
    public static synchronized Optional<Entry> reserveFullyGenerated(ServerLevel level, String owner, BoundingBox box) {
        for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++)
            for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++)
                if (level.getChunkSource().getChunkNow(x, z) == null) return Optional.empty();
        for (Open open : OPEN) if (open.level() == level && open.entry().box().intersects(box)) return Optional.empty();
        Entry entry = new Entry(IDS.incrementAndGet(), owner, box);
        OPEN.add(new Open(level, entry));
        return Optional.of(entry);
    }

    public static synchronized void complete(MinecraftServer server, long id) {
        OPEN.removeIf(open -> open.level().getServer() == server && open.entry().id() == id);
    }
}
