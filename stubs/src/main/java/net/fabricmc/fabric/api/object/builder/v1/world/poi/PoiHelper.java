// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.fabricmc.fabric.api.object.builder.v1.world.poi;

import com.google.common.collect.ImmutableSet;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.Block;

/** Registers point-of-interest types for blocks. */
public final class PoiHelper {
    private PoiHelper() {
    }

    /**
     * A POI type matching every possible state of the given blocks, registered under {@code id} in the POI type
     * registry (where PoiTypes.forState finds it).
     */
    public static PoiType register(Identifier id, int ticketCount, int searchDistance, Block... blocks) {
        ImmutableSet.Builder<net.minecraft.world.level.block.state.BlockState> states = ImmutableSet.builder();
        for (Block block : blocks)
            states.addAll(block.getStateDefinition().getPossibleStates());
        PoiType type = new PoiType(states.build(), ticketCount, searchDistance);
        return Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, id, type);
    }
}
