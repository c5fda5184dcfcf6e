// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The game's class loader: host and mod classes are defined here, child first, each passing through the Mixin
 * transformer. Installed as the system class loader ({@code -Djava.system.class.loader=standin.launch.HostClassLoader}),
 * so the example and the tests reach host and mod classes through it only. Libraries and this package stay with the
 * parent.
 */
public final class HostClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.", "com.google.",
        "org.slf4j.", "org.apache.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.checkerframework.",
        "standin.launch.",
    };

    private final Path overlay;

    public HostClassLoader(ClassLoader parent) {
        this(parent, null);
    }

    /** A loader whose resources in {@code overlay} hide the parent's, as another game jar would. */
    public HostClassLoader(ClassLoader parent, Path overlay) {
        super("host", parent);
        this.overlay = overlay;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix))
                return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null)
                    throw new ClassNotFoundException(name);
                bytes = MixinHost.transform(this, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve)
                resolveClass(c);
            return c;
        }
    }

    /** The untransformed bytes of a class, or null. */
    byte[] classBytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public URL getResource(String name) {
        if (overlay != null && Files.isRegularFile(overlay.resolve(name))) {
            try {
                return overlay.resolve(name).toUri().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        return super.getResource(name);
    }
}
