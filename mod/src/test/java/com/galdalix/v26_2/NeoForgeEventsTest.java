package com.galdalix.v26_2;

import com.galdalix.v26_2.damage.Breaks;
import com.galdalix.v26_2.village.GraveChecks;

import org.junit.jupiter.api.Test;

/** The NeoForge stand-in's break and death events reach the mod (one boot per JVM, so a class of its own). */
@ServerTest.Loader("neoforge")
class NeoForgeEventsTest extends ServerTest {
    @Test
    void playerBreaksOpenRepairSites() {
        Breaks.check(server);
    }

    @Test
    void deathsInAVillageRecordGraves() {
        GraveChecks.adultVillagerAndGolem(server, level);
    }
}
