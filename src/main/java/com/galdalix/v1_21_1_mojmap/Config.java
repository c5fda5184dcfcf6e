package com.galdalix.v1_21_1_mojmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * All balance in one file. Written out with defaults if missing.
 */
public final class Config {

    // ---- the village itself ----
    public double villageRadius = 64.0;                 // what counts as "one village"
    /**
     * Intervals in this file are in server ticks, 20 to a second: 600 here is 30 seconds and 1200
     * below is one minute.
     */
    public int villageResolveInterval = 600;            // how often a village works out its own size
    public int villageResolveRetryInterval = 100;       // ...and how often it tries again while that result looks thin
    public int villageStartingStock = 64;               // stock a new village starts with
    public int villageThreatScanInterval = 40;          // how often a village rescans for hostiles
    public double villageThreatScanHeight = 8.0;        // vertical half-extent of a village's threat scan
    public int villageProduceInterval = 1200;           // 1 minute
    public int villageProduceAmount = 8;
    public int villageStockCap = 128;                   // upper bound on village stock

    // ---- the police ----
    public double policeSightRadius = 16.0;             // how far an officer sees
    public double policeMaxChase = 28.0;                // give up a chase beyond this
    public float policeDamage = 4.0f;                   // two hearts
    public int policeAttackCooldown = 20;
    public int policeThinkInterval = 10;
    public int policeScanInterval = 30;                 // how often the search for a target runs
    public double policeSightHeight = 4.0;              // how far above/below the village centre still counts as the same village to look in
    public double policeGuardRadius = 9.0;
    public int policePatrolInterval = 120;              // 6 seconds between patrol waypoints

    // ---- pistol ----
    public double policeGolemSearchRadius = 48.0;       // "is there an iron golem I could send against this?"
    public float pistolDamage = 5.0f;
    public double pistolRange = 24.0;
    public int pistolCooldown = 30;                     // ticks between shots
    public int policeGolemScanInterval = 200;           // how often an unposted officer rescans for a free golem
    public boolean policeDefendWholeVillage = true;     // chase anyone attacking any villager of this village

    // ---- iron golems defending ----
    public boolean golemVillageDefence = true;
    public int golemThinkInterval = 40;                 // 2 seconds
    public double golemLeash = 48.0;

    // ---- builder ----
    public double builderSiteSearchRadius = 64.0;
    public int builderPlaceInterval = 40;               // ticks between placed blocks
    public int builderCarryCapacity = 6;                // one fetch run brings this many blocks
    /** How often a builder weighs "go and fetch" against "go and build". */
    public int builderThinkInterval = 20;
    /** Search for a building goal this often. */
    public int builderSearchInterval = 100;
    /**
     * A design with nothing buildable on it is left alone for this long, then gets one more look.
     */
    public int siteBlockedTicks = 1200;
    /**
     * A pad on a hillside gets a column of scaffold blocks under its corners rather than floating in the air.
     */
    public boolean builderScaffolding = true;
    /** A footing only goes up on a corner that has stood empty this long. */
    public int builderScaffoldAfterTicks = 100;
    /** Upper bound on scaffold blocks. */
    public int builderMaxScaffold = 24;
    /** What a builder piles under a pad. */
    public String builderScaffoldBlock = "minecraft:dirt";
    /** Rebuild village blocks that were destroyed. */
    public boolean repairVillageDamage = true;
    /**
     * A single explosion can empty an entire wall, so record at most this many positions from one event.
     */
    public int maxRepairBlocksPerEvent = 64;

    // ---- night scout ----
    public int scoutThinkInterval = 30;
    public int scoutScanInterval = 80;
    public int scoutPlaceInterval = 60;
    public double scoutRadius = 40.0;
    public int scoutTorchesPerTrip = 8;
    /** Torches placed per night at most. */
    public int scoutMaxTorchesPerNight = 24;

    // ---- breeder ----
    public int breederThinkInterval = 40;
    public double breederRadius = 32.0;
    public int breederHerdInterval = 60;           // pulling animals back into the village
    public int breederBreedInterval = 2400;        // 2 minutes
    public int breederMaxPerSpecies = 10;          // do not turn a village into one field of pigs
    public int breederFeedPerTrip = 4;             // feed a villager carries out in one go
    public int breederPenScanInterval = 6000;      // 5 minutes between re-reads of the walls around a gate

    // ---- explorer ----
    public int explorerThinkInterval = 40;
    /** A trek is long walking -- too near is not a trek. */
    public double explorerMinDistance = 48.0;
    public double explorerMaxDistance = 128.0;
    public int explorerRations = 5;
    public int explorerSupplyCost = 6;
    /** Stock brought back per find. */
    public int explorerStockPerFind = 3;

    // ---- quotas: how many villagers take each profession ----
    public int quotaPolice = 5;
    /** How many officers one police desk takes. */
    public int policeDeskCapacity = 5;
    public int quotaBuilder = 1;
    public int quotaNightScout = 1;
    public int quotaBreeder = 1;
    public int quotaExplorer = 1;
    public int quotaMayor = 1;
    public int quotaDoctor = 1;
    public int quotaShopkeeper = 1;
    public int shopkeeperThinkInterval = 60;
    /** Planning target for how much stock replenishment must cover. */
    public int shopkeeperStockPerDay = 6;

    // ---- doctor ----
    public int doctorThinkInterval = 40;
    public boolean doctorResurrection = true;
    public int doctorReviveInterval = 400;
    public int doctorRevivalsPerMorning = 3;
    public int doctorRevivalCost = 24;
    public boolean doctorHealing = true;
    public int doctorHealInterval = 200;
    public float doctorHealAmount = 6.0f;
    public int doctorHealCost = 2;
    public int doctorMaxGraves = 12;

    // ---- mayor ----
    public int mayorThinkInterval = 40;
    public boolean mayorCommissionsBuildings = true;
    public int buildingCommissionCost = 32;
    public int mayorCensusInterval = 300;         // how often the village is tallied

    // ---- buildings ----
    //
    // The worldgen side is off by default.
    public boolean guaranteedVillageBuildings = true;
    public double villageBuildingRadius = 34.0;
    public int villageBuildingMinScore = -40;
    public boolean generateVillageBuildings = false;
    public int policeStationWeight = 2;
    public int hospitalWeight = 2;
    /** Villages get job-site blocks for the mod's professions. */
    public boolean generateJobSites = true;
    /** Per village. */
    public int jobSitesPerVillage = 1;

    // ---- unfinished debris ----
    //
    // A village that was mid-build when everything was left behind: a cellar dug and never covered,
    // planks with no second floor, a pit that was going to be a foundation. Loose blocks only.
    public boolean unfinishedVillages = true;
    public double unfinishedChunkChance = 0.55;
    public int unfinishedBlocksPerChunk = 10;
    public int unfinishedFloorProtection = 1;
    public int maxVillagerWorkPerTick = 16;

    /**
     * Pretty printing keeps the written file readable for hand editing. The same instance both
     * reads and writes the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts as the defaults, so get() answers before load() has run. A failed load leaves
     * whatever this already held.
     */
    private static Config current = new Config();

    public static Config get() {
        return current;
    }

    // ---- IO ----

    /** {@code config/} unless pointed elsewhere. */
    private static Path configDir = Path.of("config");

    /**
     * Takes effect on the next load() or save(), because the file path is resolved from this on
     * every call.
     */
    public static void configDir(Path dir) {
        configDir = dir;
    }

    private static Path path() {
        return configDir.resolve("galdalix.json");
    }

    /** Load or create. */
    public static void load() {
        Path file = path();
        // On first run the defaults are written out and kept.
        if (!Files.exists(file)) {
            save();
            return;
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Gson builds through the no-argument constructor, so any field absent from the file
            // keeps its default above. An empty file yields null, which leaves current as it was.
            Config loaded = GSON.fromJson(r, Config.class);
            if (loaded != null) {
                current = loaded;
            }
        } catch (Exception e) {
            // A file that fails to parse leaves current unchanged and is left as it is on disk.
            GaldaLix.LOGGER.error("[GaldaLix] bad config, using defaults", e);
            return;
        }
        // Write back so any fields added in this version appear in the file. Harmless: values survive.
        save();
    }

    public static void save() {
        try {
            // Creates the config folder on first run; the writer would fail without it.
            Files.createDirectories(path().getParent());
            try (Writer w = Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
                GSON.toJson(current, w);
            }
        } catch (Exception e) {
            // Failures are only logged, and the caller carries on with the values in memory.
            GaldaLix.LOGGER.error("[GaldaLix] could not save config", e);
        }
    }
}
