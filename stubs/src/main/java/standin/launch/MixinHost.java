// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the real Mixin library over the classes the host class loader defines. Before the first class is defined,
 * it adds every mixin config that the mod's loader descriptors name (one transformer per JVM).
 */
public final class MixinHost {
    private static final Pattern TOML_CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static IMixinTransformer transformer;
    private static ClassLoader loader;
    private static boolean starting;
    private static final Set<String> APPLIED = new LinkedHashSet<>();

    private MixinHost() {
    }

    static ClassLoader loader() {
        return loader;
    }

    static synchronized byte[] transform(HostClassLoader hostLoader, String name, byte[] bytes) {
        if (transformer == null) {
            if (starting)
                return bytes;
            start(hostLoader);
        }
        return transformer.transformClassBytes(name, name, bytes);
    }

    private static void start(HostClassLoader hostLoader) {
        starting = true;
        loader = hostLoader;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        for (String config : descriptorConfigs(hostLoader)) {
            Mixins.addConfiguration(config);
            APPLIED.add(config);
        }
        MixinService service = MixinService.instance();
        service.enterPhase(MixinEnvironment.Phase.INIT);
        service.enterPhase(MixinEnvironment.Phase.DEFAULT);
        transformer = service.createTransformer();
    }

    /** The mixin configs named by the mod's Fabric, Forge and NeoForge descriptors. */
    private static Set<String> descriptorConfigs(ClassLoader hostLoader) {
        Set<String> configs = new LinkedHashSet<>();
        String fabric = read(hostLoader, "fabric.mod.json");
        if (fabric != null) {
            JsonObject json = JsonParser.parseString(fabric).getAsJsonObject();
            if (json.has("mixins")) {
                for (JsonElement e : json.getAsJsonArray("mixins"))
                    configs.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
        }
        configs.addAll(manifestConfigs(hostLoader, "META-INF/mods.toml"));
        String neoforge = read(hostLoader, "META-INF/neoforge.mods.toml");
        if (neoforge != null) {
            Matcher m = TOML_CONFIG.matcher(neoforge);
            while (m.find())
                configs.add(m.group(1));
        }
        return configs;
    }

    /**
     * The mixin configs that the manifest of the jar holding {@code descriptor} names in its {@code MixinConfigs}
     * attribute (comma separated), as Forge reads them; none when the descriptor is not in a jar.
     */
    public static List<String> manifestConfigs(ClassLoader classes, String descriptor) {
        URL url = classes.getResource(descriptor);
        if (url == null || !"jar".equals(url.getProtocol()))
            return List.of();
        try {
            Manifest manifest = ((JarURLConnection) url.openConnection()).getManifest();
            String names = manifest == null ? null : manifest.getMainAttributes().getValue("MixinConfigs");
            return names == null ? List.of()
                    : Arrays.stream(names.split(",")).map(String::strip).filter(n -> !n.isEmpty()).toList();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the manifest beside " + url, e);
        }
    }

    private static String read(ClassLoader hostLoader, String resource) {
        try (InputStream in = hostLoader.getResourceAsStream(resource)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /**
     * Called by a stand-in loader with the configs its descriptor names: those, and no others, must be in force (the
     * host applies every descriptor's configs before it knows the loader; the real loader applies its own only).
     */
    public static synchronized void require(List<String> configNames) {
        if (!APPLIED.equals(new LinkedHashSet<>(configNames)))
            throw new IllegalStateException("Mixin configs in force " + APPLIED + ", but the loader's descriptor names "
                    + configNames);
    }
}
