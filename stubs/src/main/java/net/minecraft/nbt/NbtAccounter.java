// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.nbt;

/** Byte quota and depth limit for reading NBT; going over throws a RuntimeException. */
public class NbtAccounter {
    private static final int MAX_DEPTH = 512;

    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        if (bytes < 0) {
            throw new IllegalArgumentException("Tried to account NBT tag with negative size: " + bytes);
        }
        if (usage + bytes > quota) {
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: "
                    + (usage + bytes) + " bytes where max allowed: " + quota);
        }
        usage += bytes;
    }

    /** Throws when reading that many more bytes would go over the quota (nothing is charged). */
    void checkAllocation(long bytes) {
        if (usage + bytes > quota) {
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: "
                    + (usage + bytes) + " bytes where max allowed: " + quota);
        }
    }

    public void pushDepth() {
        if (++depth > maxDepth) {
            throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        }
    }

    public void popDepth() {
        depth--;
    }
}
