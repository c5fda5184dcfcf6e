// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * What the game reads as its resource and data packs: the files under {@code assets/} and {@code data/} of every jar
 * (class path root) the game runs with, its own and each mod's.
 */
public final class Packs {
    private Packs() {
    }

    /** Every copy of the file at {@code path}, one per jar that carries it, parsed as JSON. */
    public static List<JsonElement> json(String path) {
        List<JsonElement> found = new ArrayList<>();
        for (URL url : Collections.list(resources(path))) {
            try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                found.add(JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read " + url, e);
            }
        }
        return found;
    }

    /** The paths (from the jar root, sorted, each once) of every file under the directory {@code dir} in any jar. */
    public static List<String> list(String dir) {
        TreeSet<String> paths = new TreeSet<>();
        for (URL url : Collections.list(resources(dir))) {
            try {
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries()))
                        if (!entry.isDirectory() && entry.getName().startsWith(dir + "/"))
                            paths.add(entry.getName());
                } else {
                    Path root = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(root)) {
                        files.filter(Files::isRegularFile)
                                .forEach(f -> paths.add(dir + "/" + root.relativize(f).toString().replace('\\', '/')));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("cannot list " + url, e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        return List.copyOf(paths);
    }

    private static Enumeration<URL> resources(String path) {
        try {
            return Packs.class.getClassLoader().getResources(path);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot look up " + path, e);
        }
    }
}
