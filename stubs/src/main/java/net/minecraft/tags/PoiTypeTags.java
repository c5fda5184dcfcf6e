// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.village.poi.PoiType;

/** POI type tag keys (contents come from the data the jars carry). */
public final class PoiTypeTags {
    /** The job sites an unemployed villager may take. */
    public static final TagKey<PoiType> ACQUIRABLE_JOB_SITE =
            TagKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace("acquirable_job_site"));

    private PoiTypeTags() {
    }
}
