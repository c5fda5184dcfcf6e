// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package standin;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/** Constructing a mod's entry class as a loader does: failures inside the constructor surface as themselves. */
final class Construct {
    private Construct() {
    }

    static Object create(Constructor<?> constructor, Object... args) {
        try {
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r)
                throw r;
            if (cause instanceof Error err)
                throw err;
            throw new IllegalStateException("Constructing " + constructor.getDeclaringClass().getName() + " failed",
                    cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + constructor.getDeclaringClass().getName(), e);
        }
    }
}
