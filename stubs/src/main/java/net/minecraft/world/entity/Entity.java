// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Root of all entities: position, rotation, size box, level, alive/removed state, UUID, random and name. */
public abstract class Entity {
    private static final AtomicLong COUNTER = new AtomicLong();

    private final EntityType<?> type;
    private Level level;
    private UUID uuid;
    private RandomSource random;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private boolean removed;
    private Component customName;
    private boolean customNameVisible;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Unique and deterministic within one run: a name-based UUID from a running counter.
        this.uuid = UUID.nameUUIDFromBytes(("standin-entity-" + COUNTER.incrementAndGet()).getBytes());
        // The random is seeded from the counter-based UUID, so entities created in the same order
        // get the same sequences on every run. Minecraft gives each entity a random UUID and an
        // unseeded random.
        this.random = RandomSource.create(uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits());
    }

    /** The per-tick entry the level calls. */
    public void tick() {
        // Only the tick counter moves here. Minecraft's base entity tick also handles things such
        // as fire, fluids and portals, and this stub does none of them.
        tickCount++;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** Stand-in: moves the entity to another level object (no transfer logic). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    // ─── Position and rotation ────────────────────────────────────────────

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** y + bbHeight * f. */
    public double getY(double fraction) {
        return y + getBbHeight() * fraction;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Sets position and rotation (yaw, pitch). */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    // ─── Size, eyes, view ─────────────────────────────────────────────────

    public float getBbWidth() {
        return type.width();
    }

    public float getBbHeight() {
        return type.height();
    }

    public float getEyeHeight() {
        return type.eyeHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    /** Unit look vector from pitch (xRot) and yaw (yRot), as vanilla computes it. */
    public Vec3 getViewVector(float partialTicks) {
        // partialTicks is ignored and the current rotation is used, whereas Minecraft interpolates
        // between the previous and the current rotation.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    // ─── Life state ───────────────────────────────────────────────────────

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Removes the entity; the level drops it on its next tick. */
    public void discard() {
        removed = true;
    }

    public boolean isSpectator() {
        return false;
    }

    // ─── Names ────────────────────────────────────────────────────────────

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    // ─── Save and load ────────────────────────────────────────────────────

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    /** Stand-in: the entity's data (without type id) in a CompoundTag, through a ValueOutput over it. */
    public CompoundTag saveWithoutId() {
        // Minecraft's save is laid out differently: here the position goes under separate X, Y and
        // Z doubles rather than a Pos list, the UUID is a string, the name is plain text, and
        // motion is not written.
        CompoundTag tag = new CompoundTag();
        ValueOutput out = new TagValueOutput(tag);
        out.putString("UUID", uuid.toString());
        out.putDouble("X", x);
        out.putDouble("Y", y);
        out.putDouble("Z", z);
        out.putFloat("YRot", yRot);
        out.putFloat("XRot", xRot);
        if (customName != null) {
            out.putString("CustomName", customName.getString());
        }
        out.putBoolean("CustomNameVisible", customNameVisible);
        addAdditionalSaveData(out);
        return tag;
    }

    /** Stand-in: reads back what {@link #saveWithoutId()} wrote. */
    public void load(CompoundTag tag) {
        ValueInput in = new TagValueInput(tag);
        in.getString("UUID").ifPresent(s -> uuid = UUID.fromString(s));
        x = in.getDoubleOr("X", x);
        y = in.getDoubleOr("Y", y);
        z = in.getDoubleOr("Z", z);
        yRot = in.getFloatOr("YRot", yRot);
        xRot = in.getFloatOr("XRot", xRot);
        customName = in.getString("CustomName").map(s -> (Component) Component.literal(s)).orElse(null);
        customNameVisible = in.getBooleanOr("CustomNameVisible", false);
        readAdditionalSaveData(in);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uuid + " @ " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }
}
