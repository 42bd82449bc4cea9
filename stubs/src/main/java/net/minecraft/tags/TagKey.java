/* Part of the stand-in (stubs/) of the game: a named tag, read from data/NS/tags/KIND/PATH.json on the class path. */
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<String, Set<Identifier>> LOADED = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Whether the entry with this id is in the tag, nested tags included. */
    public boolean contains(Identifier id) { return members(registry.identifier().getPath(), location, new HashSet<>()).contains(id); }

    private static Set<Identifier> members(String kind, Identifier tag, Set<Identifier> visiting) {
        String file = "data/" + tag.namespace() + "/tags/" + kind + "/" + tag.path() + ".json";
        Set<Identifier> cached = LOADED.get(file);
        if (cached != null) return cached;
        if (!visiting.add(tag)) throw new IllegalStateException("Tag cycle at " + tag);
        Set<Identifier> result = new HashSet<>();
        try {
            Enumeration<URL> files = TagKey.class.getClassLoader().getResources(file);
            while (files.hasMoreElements()) {
                try (var reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    // The file's replace flag and each entry's required flag are ignored: every
                    // matching file on the class path adds all its values. The game, by contrast,
                    // lets replace drop lower-priority entries and skips optional ids that are not
                    // registered.
                    for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                        String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (entry.startsWith("#")) result.addAll(members(kind, Identifier.parse(entry.substring(1)), visiting));
                        else result.add(Identifier.parse(entry));
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        Set<Identifier> members = Set.copyOf(result);
        LOADED.put(file, members);
        return members;
    }
}
