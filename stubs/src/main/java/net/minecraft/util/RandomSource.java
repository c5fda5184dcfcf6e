// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.util;

import java.util.Random;

/** Seedable, deterministic random numbers. */
public interface RandomSource {
    static RandomSource create() {
        return new Simple(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        return new Simple(seed);
    }

    void setSeed(long seed);

    int nextInt();

    /** In [0, bound). */
    int nextInt(int bound);

    /** In [origin, bound). */
    default int nextInt(int origin, int bound) {
        if (origin >= bound) {
            throw new IllegalArgumentException("bound - origin is non positive");
        }
        return origin + nextInt(bound - origin);
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /** java.util.Random-backed source. */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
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
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
