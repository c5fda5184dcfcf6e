// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level;

/** A chunk column position (16x16 blocks). */
public record ChunkPos(int x, int z) {
    /** x in the low 32 bits, z in the high 32 bits. */
    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public static ChunkPos unpack(long packed) {
        return new ChunkPos((int) packed, (int) (packed >>> 32));
    }

    public long pack() {
        return pack(x, z);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMaxBlockX() {
        return (x << 4) + 15;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    public int getMaxBlockZ() {
        return (z << 4) + 15;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
