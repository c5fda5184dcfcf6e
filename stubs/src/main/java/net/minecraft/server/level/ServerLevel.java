// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A server-side level: the Level storage plus POIs, structures and templates. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    static {
        BuiltinStructures.bootstrap();
    }

    private final MinecraftServer server;
    private final PoiManager poiManager = new PoiManager();
    private final StructureManager structureManager = new StructureManager(this);
    private final StructureTemplateManager templateManager = new StructureTemplateManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    /** Structure starts (not templates). */
    public StructureManager structureManager() {
        return structureManager;
    }

    /** Structure templates by id (not starts). */
    public StructureTemplateManager getStructureManager() {
        return templateManager;
    }

    @Override
    protected void onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        poiManager.onBlockChanged(pos, oldState, newState);
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        // Nothing is sent here and every call returns 1 whatever the arguments. Minecraft sends
        // the particles to the level's players and returns how many of them received them.
        return 1;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
