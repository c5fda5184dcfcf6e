// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/** Axis-aligned box, immutable. */
public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** The unit cube of the block. */
    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB inflate(double d) {
        return inflate(d, d, d);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /** Stretches the side the vector points to. */
    public AABB expandTowards(Vec3 v) {
        return expandTowards(v.x, v.y, v.z);
    }

    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
                dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
    }

    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** The first point where the segment from..to enters this box, if it does. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        // With t starting at 0, a start point inside the box gives the start point itself here;
        // the game's clip only counts a face crossed after the start and gives empty.
        double[] t = {0.0, 1.0};
        if (!slab(from.x, to.x - from.x, minX, maxX, t)
                || !slab(from.y, to.y - from.y, minY, maxY, t)
                || !slab(from.z, to.z - from.z, minZ, maxZ, t)) {
            return Optional.empty();
        }
        return Optional.of(from.add(to.subtract(from).scale(t[0])));
    }

    private static boolean slab(double start, double delta, double min, double max, double[] t) {
        if (Math.abs(delta) < 1.0E-12) {
            return start >= min && start <= max;
        }
        double t1 = (min - start) / delta;
        double t2 = (max - start) / delta;
        t[0] = Math.max(t[0], Math.min(t1, t2));
        t[1] = Math.min(t[1], Math.max(t1, t2));
        return t[0] <= t[1];
    }

    @Override
    public boolean equals(Object o) {
        // Bounds are compared with ==, so 0.0 and -0.0 match and NaN never does; the game's AABB
        // compares each bound with Double.compare.
        return o instanceof AABB b && minX == b.minX && minY == b.minY && minZ == b.minZ
                && maxX == b.maxX && maxY == b.maxY && maxZ == b.maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
