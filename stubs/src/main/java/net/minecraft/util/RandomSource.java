// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.util;

import java.util.Random;

/** Seedable, deterministic random numbers. */
public interface RandomSource {
    static RandomSource create(long seed) {
        return new Simple(seed);
    }

    /** In [0, bound). */
    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    /** java.util.Random-backed source. */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }
    }
}
