/*
 * Part of the stand-in (stubs/) of the other mods: predicts whether a ruined frame's guarded box
 * is fully loaded and witnessed. The request is quark's QuarkPending.Request, a mod that this
 * stand-in cannot compile against, so its bounds are read through the record's accessor.
 */
package hu.dmek.aoa.runium;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import hu.dmek.structureauthority.AuxiliaryReservations;

public final class FreshRuinedFrameCoverage {
    private final ServerLevel level;
    private final BoundingBox box;

    private FreshRuinedFrameCoverage(ServerLevel level, BoundingBox box) { this.level = level; this.box = box; }

    private static BoundingBox bounds(Object request) {
        try {
            return (BoundingBox) request.getClass().getMethod("bounds").invoke(request);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Not a request with bounds: " + request, exception);
        }
    }

    /** The request's bounds grown by 8 blocks on x and z, or null when they leave the build height. */
    public static BoundingBox guard(ServerLevel level, Object request) {
        BoundingBox b = bounds(request);
        if (b.minY() < level.getMinY() || b.maxY() > level.getMaxY()) return null;
        return new BoundingBox(b.minX() - 8, b.minY(), b.minZ() - 8, b.maxX() + 8, b.maxY(), b.maxZ() + 8);
    }

    public static FreshRuinedFrameCoverage prepare(ServerLevel level, Object request, BoundingBox box) { return new FreshRuinedFrameCoverage(level, box); }

    /** Once every chunk of the box is loaded. */
    public boolean done() { return covered(false); }

    /** While every chunk of the guarded box is loaded and witnessed. */
    public boolean permits(ServerLevel level, Object request) {
        BoundingBox guard = guard(level, request);
        return guard != null && guard.equals(box) && covered(true);
    }

    public boolean permitsAfterReservation(ServerLevel level, Object request, AuxiliaryReservations.Entry reservation) {
        return permits(level, request) && reservation.box().equals(bounds(request));
    }

    private boolean covered(boolean witnessed) {
        for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++)
            for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null || witnessed && !FreshRuniumOrigin.witnessed(level, chunk)) return false;
            }
        return true;
    }
}
