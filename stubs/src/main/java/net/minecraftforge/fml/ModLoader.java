/*
 * Part of the stand-in (stubs/) of the loader: finds each META-INF/mods.toml on the class path,
 * orders the mods by their mandatory dependencies, constructs each @Mod class with its context,
 * registers the static @SubscribeEvent methods of its @Mod.EventBusSubscriber classes, fires
 * registration, then EntityAttributeCreationEvent, and on a client EntityRenderersEvent.RegisterRenderers.
 */
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private ModLoader() {}

    /** A mod found through its mods.toml: its id, mandatory dependencies and classes. */
    public record ModInfo(String modId, List<String> dependencies, List<Class<?>> classes) {}

    private static List<ModInfo> mods;
    private static boolean client;

    /**
     * Loads every mod once per process and returns them in load order; asking again for a client
     * after a server load adds the client's part.
     */
    public static synchronized List<ModInfo> load(Dist dist) {
        if (mods == null) {
            Bootstrap.bootStrap();
            List<ModInfo> found = order(discover());
            Map<ModInfo, FMLJavaModLoadingContext> contexts = new LinkedHashMap<>();
            for (ModInfo mod : found) {
                FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(mod.modId());
                construct(mod, context);
                // Forge registers only the subscribers whose sides include the running side; this
                // stub registers every server-side subscriber even in a client run, then adds the
                // client-only ones when a client load is asked for.
                subscribe(mod, Dist.DEDICATED_SERVER);
                contexts.put(mod, context);
            }
            for (Registry<?> registry : BuiltInRegistries.all())
                for (FMLJavaModLoadingContext context : contexts.values()) RegisterEvent.getBus(context.getModBusGroup()).post(new RegisterEvent(registry.key()));
            EntityAttributeCreationEvent.BUS.post(new EntityAttributeCreationEvent());
            mods = List.copyOf(found);
        }
        if (dist == Dist.CLIENT && !client) {
            client = true;
            for (ModInfo mod : mods) subscribe(mod, Dist.CLIENT);
            EntityRenderersEvent.RegisterRenderers.BUS.post(new EntityRenderersEvent.RegisterRenderers());
        }
        return mods;
    }

    private static List<ModInfo> discover() {
        List<ModInfo> found = new ArrayList<>();
        try {
            Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                String text;
                try (InputStream input = toml.openStream()) { text = new String(input.readAllBytes(), StandardCharsets.UTF_8); }
                List<Class<?>> classes = classes(toml);
                for (Map.Entry<String, List<String>> mod : parse(text).entrySet()) found.add(new ModInfo(mod.getKey(), mod.getValue(), classes));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return found;
    }

    /** Mod ids with their mandatory dependencies, from [[mods]] and [[dependencies.ID]] tables. */
    static Map<String, List<String>> parse(String toml) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        String table = "", owner = null, dependency = null;
        boolean mandatory = false;
        // Forge reads mods.toml with a full TOML parser; this stub reads it line by line, so
        // multi-line values, inline tables and comments after a value are not understood.
        for (String raw : (toml + "\n[[end]]").split("\n")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                if (table.startsWith("dependencies.") && dependency != null && mandatory) result.get(owner).add(dependency);
                table = line.replaceAll("[\\[\\]]", "");
                dependency = null; mandatory = false;
                if (table.startsWith("dependencies.")) owner = table.substring("dependencies.".length());
                continue;
            }
            int equals = line.indexOf('=');
            if (line.startsWith("#") || equals < 0) continue;
            String key = line.substring(0, equals).strip(), value = line.substring(equals + 1).strip().replaceAll("^\"|\"$", "");
            if (table.equals("mods") && key.equals("modId")) result.put(value, new ArrayList<>());
            if (table.startsWith("dependencies.") && key.equals("modId")) dependency = value;
            if (table.startsWith("dependencies.") && key.equals("type")) mandatory = value.equals("required");
            if (table.startsWith("dependencies.") && key.equals("mandatory")) mandatory = value.equals("true");
        }
        return result;
    }

    /** Mods after the mods they need; the game itself needs no mod. */
    private static List<ModInfo> order(List<ModInfo> found) {
        Map<String, ModInfo> byId = new LinkedHashMap<>();
        for (ModInfo mod : found) if (byId.put(mod.modId(), mod) != null) throw new IllegalStateException("Duplicate mod " + mod.modId());
        Set<String> done = new LinkedHashSet<>();
        List<ModInfo> ordered = new ArrayList<>();
        for (ModInfo mod : found) visit(mod, byId, done, new LinkedHashSet<>(), ordered);
        return ordered;
    }

    private static void visit(ModInfo mod, Map<String, ModInfo> byId, Set<String> done, Set<String> path, List<ModInfo> ordered) {
        if (done.contains(mod.modId())) return;
        if (!path.add(mod.modId())) throw new IllegalStateException("Dependency cycle at " + mod.modId());
        // Forge also checks each dependency's versionRange and places mods by its ordering key;
        // this stub ignores both, loads every mandatory dependency first and skips minecraft and
        // forge.
        for (String needed : mod.dependencies()) {
            if (needed.equals("minecraft") || needed.equals("forge")) continue;
            ModInfo dependency = byId.get(needed);
            if (dependency == null) throw new IllegalStateException("Mod " + mod.modId() + " needs missing mod " + needed);
            visit(dependency, byId, done, path, ordered);
        }
        done.add(mod.modId());
        ordered.add(mod);
    }

    /** The classes beside the mods.toml, in its folder or jar. */
    private static List<Class<?>> classes(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = new JarFile(Path.of(toUri(((JarURLConnection) toml.openConnection()).getJarFileURL())).toFile())) {
                jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class")).forEach(names::add);
            }
        } else {
            Path root = Path.of(toUri(toml)).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(file -> file.toString().endsWith(".class")).forEach(file -> names.add(root.relativize(file).toString().replace('\\', '/')));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith("module-info.class")) continue;
            try {
                // Forge finds @Mod and subscriber classes by scanning annotations; this stub loads
                // every class beside the mods.toml without initializing it, so any class that
                // cannot be found fails the whole load.
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, ModLoader.class.getClassLoader()));
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return classes;
    }

    private static java.net.URI toUri(URL url) {
        try { return url.toURI(); } catch (URISyntaxException exception) { throw new IllegalStateException(exception); }
    }

    private static void construct(ModInfo mod, FMLJavaModLoadingContext context) {
        List<Class<?>> main = mod.classes().stream().filter(type -> type.isAnnotationPresent(Mod.class) && type.getAnnotation(Mod.class).value().equals(mod.modId())).toList();
        if (main.size() != 1) throw new IllegalStateException("Mod " + mod.modId() + " needs one @Mod class, found " + main);
        try {
            try {
                main.getFirst().getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            } catch (NoSuchMethodException noContext) {
                main.getFirst().getConstructor().newInstance();
            }
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Mod " + mod.modId() + " failed to construct", exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Mod " + mod.modId() + " cannot be constructed", exception);
        }
    }

    /** Adds each static @SubscribeEvent method of the mod's subscriber classes for that side to the bus of its event's class. */
    private static void subscribe(ModInfo mod, Dist dist) {
        for (Class<?> type : mod.classes()) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !subscriber.modid().equals(mod.modId()) || !Arrays.asList(subscriber.value()).contains(dist)) continue;
            // Classes for both sides were registered with the server's part; the client's part adds only client ones.
            if (dist == Dist.CLIENT && Arrays.asList(subscriber.value()).contains(Dist.DEDICATED_SERVER)) continue;
            for (Method method : type.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class)) continue;
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) throw new IllegalStateException("Listener must be static with one parameter: " + method);
                bus(method.getParameterTypes()[0]).addListener(event -> invoke(method, event));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static EventBus<Object> bus(Class<?> event) {
        try {
            return (EventBus<Object>) event.getField("BUS").get(null);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Event " + event.getName() + " has no BUS", exception);
        }
    }

    private static void invoke(Method method, Object event) {
        try {
            method.setAccessible(true);
            method.invoke(null, event);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(exception.getCause());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
