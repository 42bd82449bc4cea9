/*
 * Part of the stand-in (stubs/) of the other mods: the Structure Authority, which keeps the world's
 * history in WORLD/structure-authority-history.json: {"realms": [dimension ids], "abyssal":
 * {dimension id: [[minX, minY, minZ, maxX, maxY, maxZ], ...]}}, the realms whose structure history
 * is recorded and the protected boxes of each realm.
 */
package hu.dmek.structureauthority;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;

public final class StructureAuthority {
    private StructureAuthority() {}

    public static final String FILE = "structure-authority-history.json";
    private static final String TAINTED = "Missing or tainted three-realm Authority history";
    private static final List<String> REALMS = List.of(Level.OVERWORLD.identifier().toString(), Level.NETHER.identifier().toString(), Level.END.identifier().toString());

    public record Status(boolean complete) {}

    private static Path file(ServerLevel level) { return level.getServer().getWorldPath(LevelResource.ROOT).resolve(FILE); }

    /** The history, or null when it is missing or unreadable. */
    private static JsonObject history(ServerLevel level) {
        try {
            JsonObject history = JsonParser.parseString(Files.readString(file(level), StandardCharsets.UTF_8)).getAsJsonObject();
            history.getAsJsonArray("realms").forEach(JsonElement::getAsString);
            return history;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    public static Status current(ServerLevel level) { return new Status(errors(level).isEmpty()); }

    /** Exactly the tainted-history error when the history is missing or unreadable, else one error per realm it lacks. */
    public static List<String> errors(ServerLevel level) {
        JsonObject history = history(level);
        if (history == null) return List.of(TAINTED);
        List<String> recorded = new ArrayList<>();
        history.getAsJsonArray("realms").forEach(realm -> recorded.add(realm.getAsString()));
        List<String> errors = new ArrayList<>();
        for (String realm : REALMS) if (!recorded.contains(realm)) errors.add("Missing realm history " + realm);
        return List.copyOf(errors);
    }

    /** Whether the box meets a protected box of the level's realm. */
    public static boolean abyssalFeatureConflict(WorldGenLevel level, BoundingBox box) {
        JsonObject history = history(level.getLevel());
        JsonObject abyssal = history == null ? null : history.getAsJsonObject("abyssal");
        JsonArray boxes = abyssal == null ? null : abyssal.getAsJsonArray(level.getLevel().dimension().identifier().toString());
        if (boxes == null) return false;
        for (JsonElement raw : boxes) {
            JsonArray b = raw.getAsJsonArray();
            if (box.intersects(new BoundingBox(b.get(0).getAsInt(), b.get(1).getAsInt(), b.get(2).getAsInt(), b.get(3).getAsInt(), b.get(4).getAsInt(), b.get(5).getAsInt()))) return true;
        }
        return false;
    }

    /** Records a complete three-realm history with no protected boxes, for a world the server has just created. */
    public static void recordFresh(MinecraftServer server) {
        JsonObject history = new JsonObject();
        JsonArray realms = new JsonArray();
        REALMS.forEach(realms::add);
        history.add("realms", realms);
        history.add("abyssal", new JsonObject());
        try {
            Files.writeString(server.getWorldPath(LevelResource.ROOT).resolve(FILE), history.toString(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
