// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * The host's part of a scene: a server, flat ground in loaded chunks, and a small village (a bell, beds, job-site
 * blocks and villagers that have taken them, as vanilla's brains would). The mod's code does the rest.
 */
public final class Scene {
    /** The job-site blocks of the mod's professions, by profession path, as the mod registers them. */
    public static final List<String> PROFESSIONS = List.of(
            "police", "builder", "night_scout", "breeder", "explorer", "mayor", "doctor", "shopkeeper");
    public static final List<String> SITES = List.of(
            "police_desk", "builder_workbench", "lamplighter_post", "feed_trough", "expedition_table",
            "town_hall_desk", "apothecary_table", "shop_counter");

    private Scene() {
    }

    /** A started server on a world directory. */
    public static MinecraftServer server(Path worldDir) {
        MinecraftServer server = new MinecraftServer(worldDir);
        server.start();
        return server;
    }

    /** Loads the chunks within {@code radius} blocks of {@code center} and lays grass on dirt under its y. */
    public static void ground(ServerLevel level, BlockPos center, int radius) {
        for (int cx = (center.getX() - radius) >> 4; cx <= (center.getX() + radius) >> 4; cx++)
            for (int cz = (center.getZ() - radius) >> 4; cz <= (center.getZ() + radius) >> 4; cz++)
                level.loadChunk(cx, cz);
        int y = center.getY() - 1;
        level.fill(new BlockPos(center.getX() - radius, y - 2, center.getZ() - radius),
                new BlockPos(center.getX() + radius, y - 1, center.getZ() + radius), Blocks.DIRT.defaultBlockState());
        level.fill(new BlockPos(center.getX() - radius, y, center.getZ() - radius),
                new BlockPos(center.getX() + radius, y, center.getZ() + radius), Blocks.GRASS_BLOCK.defaultBlockState());
    }

    /** A block registered under {@code id} ("galdalix:police_desk", "minecraft:bell"). */
    public static Block block(String id) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.tryParse(id));
        if (block == null || block == Blocks.AIR)
            throw new IllegalArgumentException("No block " + id);
        return block;
    }

    /** A bed facing south with its foot at {@code foot}. */
    public static void bed(ServerLevel level, BlockPos foot) {
        BlockState base = Blocks.BED.pick(DyeColor.RED).defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH);
        level.setBlock(foot, base.setValue(BedBlock.PART, BedPart.FOOT), Block.UPDATE_ALL);
        level.setBlock(foot.relative(Direction.SOUTH), base.setValue(BedBlock.PART, BedPart.HEAD), Block.UPDATE_ALL);
    }

    /** An entity of {@code type} at the centre of the block {@code pos}, added to the level. */
    public static <T extends Entity> T spawn(ServerLevel level, EntityType<T> type, BlockPos pos) {
        T entity = type.create(level, EntitySpawnReason.COMMAND);
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(entity);
        return entity;
    }

    /** An adult villager at {@code pos}, added to the level, with profession {@code profession} (an id or null). */
    public static Villager villager(ServerLevel level, BlockPos pos, String profession, int professionLevel) {
        Villager villager = spawn(level, EntityType.VILLAGER, pos);
        if (profession != null) {
            VillagerProfession job = BuiltInRegistries.VILLAGER_PROFESSION.getValue(Identifier.tryParse(profession));
            if (job == null)
                throw new IllegalArgumentException("No profession " + profession);
            villager.setVillagerData(villager.getVillagerData()
                    .withProfession(BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(job))
                    .withLevel(professionLevel));
        }
        return villager;
    }

    /** The villager takes the job site at {@code site}: its POI ticket and the JOB_SITE memory, as vanilla does. */
    public static void employ(Villager villager, BlockPos site) {
        ServerLevel level = (ServerLevel) villager.level();
        if (!level.getPoiManager().take(site))
            throw new IllegalStateException("No free job site at " + site);
        villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), site));
    }

    /**
     * A village around {@code center}: ground, a bell at the centre, four beds, and for each mod profession its
     * job-site block on a ring of radius 6 with an employed villager beside it. Returns the villagers in
     * {@link #PROFESSIONS} order.
     */
    public static List<Villager> village(ServerLevel level, BlockPos center) {
        ground(level, center, 40);
        level.setBlock(center, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
        for (int i = 0; i < 4; i++)
            bed(level, center.offset(-8 + 5 * i, 0, 9));
        List<Villager> villagers = new ArrayList<>();
        for (int i = 0; i < SITES.size(); i++) {
            double angle = Math.PI * 2 * i / SITES.size();
            BlockPos site = center.offset((int) Math.round(6 * Math.cos(angle)), 0, (int) Math.round(6 * Math.sin(angle)));
            level.setBlock(site, block("galdalix:" + SITES.get(i)).defaultBlockState(), Block.UPDATE_ALL);
            Villager villager = villager(level, site.above().relative(Direction.NORTH), "galdalix:" + PROFESSIONS.get(i), 2);
            employ(villager, site);
            villagers.add(villager);
        }
        return villagers;
    }
}
