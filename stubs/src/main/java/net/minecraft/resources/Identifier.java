/* Part of the stand-in (stubs/) of the game: a namespaced id such as quark:pirate. */
package net.minecraft.resources;

import java.nio.file.Path;

public record Identifier(String namespace, String path) implements Comparable<Identifier> {
    public Identifier {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]*")) throw new IllegalArgumentException("Invalid id " + namespace + ":" + path);
    }

    /** "ns:path", or "path" in the minecraft namespace. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    public String getPath() { return path; }

    public Identifier withSuffix(String suffix) { return new Identifier(namespace, path + suffix); }

    /** The file NAMESPACE/PATH below the folder. */
    public Path resolveAgainst(Path folder) { return folder.resolve(namespace).resolve(path); }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public int compareTo(Identifier other) { return toString().compareTo(other.toString()); }
}
