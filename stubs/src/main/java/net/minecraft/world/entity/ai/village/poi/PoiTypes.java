// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.ai.village.poi;

import com.google.common.collect.ImmutableSet;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/** The vanilla POI types the stand-in registers (HOME = bed heads, MEETING = bell) and the state lookup. */
public final class PoiTypes {
    public static final ResourceKey<PoiType> HOME = key("home");
    public static final ResourceKey<PoiType> MEETING = key("meeting");

    static {
        ImmutableSet.Builder<BlockState> beds = ImmutableSet.builder();
        for (Block bed : Blocks.BED.all().values()) {
            for (BlockState state : bed.getStateDefinition().getPossibleStates()) {
                if (state.getValue(BedBlock.PART) == BedPart.HEAD) {
                    beds.add(state);
                }
            }
        }
        Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, HOME, new PoiType(beds.build(), 1, 1));
        Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, MEETING,
                new PoiType(ImmutableSet.copyOf(Blocks.BELL.getStateDefinition().getPossibleStates()), 32, 6));
    }

    private PoiTypes() {
    }

    /** The registered POI type whose states include this state, as a key-bound holder. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        if (state == null) {
            return Optional.empty();
        }
        Registry<PoiType> registry = BuiltInRegistries.POINT_OF_INTEREST_TYPE;
        return registry.stream()
                .filter(type -> type.is(state))
                .findFirst()
                .map(type -> (Holder<PoiType>) registry.wrapAsHolder(type));
    }

    private static ResourceKey<PoiType> key(String path) {
        return ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace(path));
    }
}
