// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.HostHooks;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A dimension: block storage per position (unset = air), block entities, light emitters, loaded chunks,
 * entities, time, and recorded sounds.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    /** A sound played through playSound (recorded only). */
    public record PlayedSound(SoundEvent sound) {
    }

    private final ResourceKey<Level> dimension;
    /**
     * Seeded with a fixed 0, so every level yields the same random sequence on each run, unlike
     * the game's level random.
     */
    private final RandomSource random = RandomSource.create(0L);
    private final DamageSources damageSources = new DamageSources();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, TreeSet<Integer>> columns = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, Integer> emitters = new LinkedHashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<PlayedSound> sounds = new ArrayList<>();
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    // ---- identity, registries, random ----

    public boolean isClientSide() {
        // Always false in this stub; the game's client-side levels return true here.
        return false;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    // ---- time ----

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** The day time of the overworld clock (the stand-in has one clock per level). */
    public long getOverworldClockTime() {
        return dayTime;
    }

    /** One tick: game time and day time +1, then every live entity ticks; removed ones are dropped. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isAlive() && !entity.isRemoved()) {
                entity.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
    }

    // ---- blocks ----

    private static long columnKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ()));
        // Any unset position, including one above MAX_Y or below MIN_Y, gives plain air in this
        // stub; the game gives void air outside the build height.
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ()));
    }

    /**
     * Stores the state; returns true when it changed. Updates heights, light emitters, block entities
     * (created for EntityBlocks, dropped otherwise) and, on a server level, the POI index. Flags are ignored.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        if (y < MIN_Y || y > MAX_Y) {
            return false;
        }
        BlockPos at = new BlockPos(x, y, z);
        long key = at.asLong();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState old = blocks.getOrDefault(key, air);
        if (old == state) {
            onBlockChanged(at, old, state); // keeps the POI index in step (e.g. a POI type registered later)
            return false;
        }
        long column = columnKey(x, z);
        if (state == air) {
            blocks.remove(key);
            TreeSet<Integer> ys = columns.get(column);
            if (ys != null) {
                ys.remove(y);
                if (ys.isEmpty()) {
                    columns.remove(column);
                }
            }
        } else {
            blocks.put(key, state);
            columns.computeIfAbsent(column, c -> new TreeSet<>()).add(y);
        }
        int emission = state.getLightEmission();
        if (emission > 0) {
            emitters.put(at, emission);
        } else {
            emitters.remove(at);
        }
        BlockEntity blockEntity = blockEntities.get(key);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            if (blockEntity == null || old.getBlock() != state.getBlock()) {
                if (blockEntity != null) {
                    blockEntity.setRemoved();
                }
                BlockEntity created = entityBlock.newBlockEntity(at, state);
                if (created != null) {
                    created.setLevel(this);
                    blockEntities.put(key, created);
                } else {
                    blockEntities.remove(key);
                }
            } else {
                blockEntity.setBlockState(state);
            }
        } else if (blockEntity != null) {
            blockEntity.setRemoved();
            blockEntities.remove(key);
        }
        onBlockChanged(at, old, state);
        return true;
    }

    /** Hook after a block changed (ServerLevel updates its POI index). */
    protected void onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /** Stand-in: fills the inclusive box between two corners with the state. */
    public void fill(BlockPos from, BlockPos to, BlockState state) {
        BoundingBox box = BoundingBox.fromCorners(from, to);
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    setBlock(new BlockPos(x, y, z), state, 3);
                }
            }
        }
    }

    /** 1 + the y of the highest block that counts for the height map type; MIN_Y for an empty column. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        TreeSet<Integer> ys = columns.get(columnKey(x, z));
        if (ys != null) {
            for (Integer y : ys.descendingSet()) {
                BlockState state = blocks.get(BlockPos.asLong(x, y, z));
                if (state != null && type.isOpaque(state)) {
                    return y + 1;
                }
            }
        }
        return MIN_Y;
    }

    /** BLOCK: max over emitters of (emission - Manhattan distance), at least 0. SKY: 15 above the surface, else 0. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
        }
        int best = 0;
        // Walls do not dim the light here: an emitter behind solid blocks still lights the far
        // side at emission minus distance, while the game's block light does not pass through
        // opaque blocks.
        for (Map.Entry<BlockPos, Integer> emitter : emitters.entrySet()) {
            BlockPos at = emitter.getKey();
            int distance = Math.abs(at.getX() - pos.getX()) + Math.abs(at.getY() - pos.getY()) + Math.abs(at.getZ() - pos.getZ());
            best = Math.max(best, emitter.getValue() - distance);
        }
        return best;
    }

    // ---- chunks and structures ----

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return loadedChunks.contains(ChunkPos.pack(chunkX, chunkZ));
    }

    /** The chunk object (created on demand, loaded or not). */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    /** Stand-in: marks the chunk loaded and, on a server level, fires the chunkLoad hooks (once per load). */
    public void loadChunk(int chunkX, int chunkZ) {
        LevelChunk chunk = getChunk(chunkX, chunkZ);
        if (!loadedChunks.add(ChunkPos.pack(chunkX, chunkZ))) {
            return;
        }
        if (this instanceof ServerLevel serverLevel) {
            for (HostHooks hooks : HostHooks.ALL) {
                hooks.chunkLoad(serverLevel, chunk);
            }
        }
    }

    /** Stand-in: marks the chunk unloaded (its blocks stay stored). */
    public void unloadChunk(int chunkX, int chunkZ) {
        loadedChunks.remove(ChunkPos.pack(chunkX, chunkZ));
    }

    /** Stand-in: records a generated structure: its start chunk holds it, every chunk it touches references it. */
    public void addStructureStart(StructureStart start) {
        ChunkPos origin = start.getChunkPos();
        getChunk(origin.x(), origin.z()).setStartForStructure(start.getStructure(), start);
        long packed = origin.pack();
        getChunk(origin.x(), origin.z()).addReferenceForStructure(start.getStructure(), packed);
        if (!start.isValid()) {
            return;
        }
        BoundingBox box = start.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                getChunk(cx, cz).addReferenceForStructure(start.getStructure(), packed);
            }
        }
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        // Always returns true and accepts the entity even if it was already added. The game's
        // server level can refuse an entity and return false.
        if (entity.level() != this) {
            entity.setLevel(this);
        }
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return true;
    }

    /** Entities of the class (or a subclass), not removed, whose box intersects, that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.isRemoved() && type.isInstance(entity)) {
                T cast = type.cast(entity);
                if (cast.getBoundingBox().intersects(box) && filter.test(cast)) {
                    result.add(cast);
                }
            }
        }
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    // ---- ray cast ----

    /** Walks the blocks along the segment and hits the first one with collision (or fluid, per mode). */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        if (stopsRay(context, x, y, z)) {
            return new BlockHitResult(from, nearestDirection(-dx, -dy, -dz), new BlockPos(x, y, z), true);
        }
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : (stepX > 0 ? x + 1 - from.x : from.x - x) * tDeltaX;
        double tMaxY = stepY == 0 ? Double.POSITIVE_INFINITY : (stepY > 0 ? y + 1 - from.y : from.y - y) * tDeltaY;
        double tMaxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : (stepZ > 0 ? z + 1 - from.z : from.z - z) * tDeltaZ;
        for (int guard = 0; guard < 100_000; guard++) {
            double t;
            Direction face;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX;
                x += stepX;
                tMaxX += tDeltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY;
                y += stepY;
                tMaxY += tDeltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tMaxZ;
                z += stepZ;
                tMaxZ += tDeltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) {
                break;
            }
            if (stopsRay(context, x, y, z)) {
                Vec3 hit = new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t);
                return new BlockHitResult(hit, face, new BlockPos(x, y, z), false);
            }
        }
        return BlockHitResult.miss(to, nearestDirection(dx, dy, dz), BlockPos.containing(to.x, to.y, to.z));
    }

    private boolean stopsRay(ClipContext context, int x, int y, int z) {
        BlockState state = getBlockState(new BlockPos(x, y, z));
        // Every block mode counts a whole cell as soon as blocksMotion is true, and SOURCE_ONLY
        // stops at any non-empty fluid, just like ANY. The game instead tests the ray against the
        // block's or fluid's shape, so the hit point and face can differ from the game's for
        // partial blocks.
        return state.blocksMotion() || context.fluidMode().stopsAt(state.getFluidState());
    }

    private static Direction nearestDirection(double dx, double dy, double dz) {
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        double az = Math.abs(dz);
        if (ax >= ay && ax >= az) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return dy >= 0 ? Direction.UP : Direction.DOWN;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- explosions ----

    /** Stand-in: builds a ServerExplosion and runs it (server levels only). */
    public void explode(Entity source, double x, double y, double z, float radius, Explosion.BlockInteraction interaction) {
        if (!(this instanceof ServerLevel serverLevel)) {
            throw new IllegalStateException("explode needs a server level");
        }
        new ServerExplosion(serverLevel, source, x, y, z, radius, interaction).explode();
    }

    // ---- effects ----

    public void playSound(Entity entity, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Records only the sound event. Position, source, volume and pitch are dropped, and
        // nothing is sent to players, unlike the game.
        sounds.add(new PlayedSound(sound));
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound((Entity) player, pos, sound, source, volume, pitch);
    }

    /** Stand-in: every sound played so far. */
    public List<PlayedSound> playedSounds() {
        return Collections.unmodifiableList(sounds);
    }
}
