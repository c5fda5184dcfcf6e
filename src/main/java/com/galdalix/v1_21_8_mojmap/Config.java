package com.galdalix.v1_21_8_mojmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

/**
 * Live tuning, read from {@code galdalix.json} in the config directory.
 */
public final class Config {

    // ---- villages ----
    public double villageRadius = 64.0;
    /**
     * At 20 ticks per second, 600 ticks is 30 s. Other tick intervals here convert the same way:
     * 1200 is 60 s, 40 is 2 s.
     */
    public int villageResolveInterval = 600;          // ticks between village-map rebuilds (~30s)
    public int villageResolveRetryInterval = 100;
    public int villageStartingStock = 64;
    public int villageThreatScanInterval = 40;
    public double villageThreatScanHeight = 8.0;

    // ---- village upkeep / resource phase ----
    /** Ticks between village passive payouts (~1 min). */
    public int villageProduceInterval = 1200;
    public int villageProduceAmount = 8;
    public int villageStockCap = 128;

    // ---- police ----
    public double policeSightRadius = 16.0;
    public double policeMaxChase = 28.0;
    public float policeDamage = 4.0f;
    public int policeAttackCooldown = 20;            // ticks between strikes
    public int policeThinkInterval = 10;
    public int policeScanInterval = 30;
    public double policeSightHeight = 4.0;           // vertical band scanned for hostiles
    public double policeGuardRadius = 9.0;
    public int policePatrolInterval = 120;
    public double policeGolemSearchRadius = 48.0;
    public float pistolDamage = 5.0f;
    public double pistolRange = 24.0;
    public int pistolCooldown = 30;                  // ticks between shots (~1.5s)
    public int policeGolemScanInterval = 200;
    public boolean policeDefendWholeVillage = true;
    public boolean golemVillageDefence = true;

    // ---- iron golem defence ----
    public int golemThinkInterval = 40;
    public double golemLeash = 48.0;

    // ---- builder ----
    public double builderSiteSearchRadius = 64.0;
    public int builderPlaceInterval = 40;
    public int builderCarryCapacity = 6;
    public int builderThinkInterval = 20;
    public int builderSearchInterval = 100;          // ticks (~5 s)
    public int siteBlockedTicks = 1200;              // ticks (~60 s)

    // ---- scaffold approach ----
    public boolean builderScaffolding = true;
    public int builderScaffoldAfterTicks = 100;
    public int builderMaxScaffold = 24;
    public String builderScaffoldBlock = "minecraft:dirt";

    // ---- village repair reflex ----
    public boolean repairVillageDamage = true;
    public int maxRepairBlocksPerEvent = 64;

    // ---- night scouts (lamplighters) ----
    public int scoutThinkInterval = 30;
    public int scoutScanInterval = 80;
    public int scoutPlaceInterval = 60;
    public double scoutRadius = 40.0;
    public int scoutTorchesPerTrip = 8;
    public int scoutMaxTorchesPerNight = 24;

    // ---- breeders ----
    public int breederThinkInterval = 40;
    public double breederRadius = 32.0;
    public int breederHerdInterval = 60;
    public int breederBreedInterval = 2400;           // ticks between breeding rounds (~2 min)
    public int breederMaxPerSpecies = 10;
    public int breederFeedPerTrip = 4;
    public int breederPenScanInterval = 6000;

    // ---- explorer ----
    public int explorerThinkInterval = 40;
    public double explorerMinDistance = 48.0;
    public double explorerMaxDistance = 128.0;
    public int explorerRations = 5;
    public int explorerSupplyCost = 6;
    public int explorerStockPerFind = 3;

    // ---- role staffing quotas ----
    public int quotaPolice = 5;
    /**
     * Read through ModContent.Profession.ticketCount for the police role, whose fixed ticket value
     * is -1. It is copied into the point_of_interest type when poiType builds it, so changing this
     * value later does not resize a type that already exists.
     */
    public int policeDeskCapacity = 5;   // point-of-interest tickets of each police desk
    public int quotaBuilder = 1;
    public int quotaNightScout = 1;
    public int quotaBreeder = 1;
    public int quotaExplorer = 1;
    // ---- town leadership ----
    public int quotaMayor = 1;
    public int quotaDoctor = 1;
    public int quotaShopkeeper = 1;

    // ---- shopkeeper ----
    public int shopkeeperThinkInterval = 60;
    public int shopkeeperStockPerDay = 6;

    // ---- doctor (resurrection) ----
    public int doctorThinkInterval = 40;
    public boolean doctorResurrection = true;
    public int doctorReviveInterval = 400;        // ticks between attempts (~20 s)
    public int doctorRevivalsPerMorning = 3;
    public int doctorRevivalCost = 24;
    // ---- doctor (healing) ----
    public boolean doctorHealing = true;
    public int doctorHealInterval = 200;              // ticks between heal rounds (~10 s)
    public float doctorHealAmount = 6.0f;             // HP restored per heal round
    public int doctorHealCost = 2;
    // ---- doctor (graveyard) ----
    public int doctorMaxGraves = 12;

    // ---- mayor ----
    public int mayorThinkInterval = 40;
    public boolean mayorCommissionsBuildings = true;
    public int buildingCommissionCost = 32;
    public int mayorCensusInterval = 300;

    // ---- generated village buildings ----
    public boolean guaranteedVillageBuildings = true;
    public double villageBuildingRadius = 34.0;
    public int villageBuildingMinScore = -40;
    public boolean generateVillageBuildings = false;
    public int policeStationWeight = 2;
    public int hospitalWeight = 2;

    // ---- worldgen ----
    public boolean generateJobSites = true;
    public int jobSitesPerVillage = 1;

    // ---- unfinished villages ----
    public boolean unfinishedVillages = true;
    public double unfinishedChunkChance = 0.55;
    public int unfinishedBlocksPerChunk = 10;
    public int unfinishedFloorProtection = 1;
    public int maxVillagerWorkPerTick = 16;

    // ---- persistence ----

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * load() replaces this whole instance rather than editing it. Code that kept an earlier get()
     * result goes on seeing the old values; call get() again to see a reload.
     */
    private static Config current = new Config();

    public static Config get() {
        return current;
    }

    /** The config file inside the config directory. */
    private static java.nio.file.Path path() {
        return configDir.resolve("galdalix.json");
    }

    /**
     * Relative to the working directory until configDir(...) is called. Set it before load(), or
     * the file is read and written in the wrong place.
     */
    private static java.nio.file.Path configDir = java.nio.file.Path.of("config");

    /** Points the config at the platform's config directory. */
    public static void configDir(java.nio.file.Path dir) {
        configDir = dir;
    }

    /** Load or create the config file. Safe to call when the file is missing. */
    public static void load() {
        java.nio.file.Path file = path();
        if (!java.nio.file.Files.exists(file)) {
            // On first run this writes the values currently held in memory, which are the field
            // defaults.
            save(); // writes defaults so hosts can tune them
            return;
        }
        try (java.io.Reader r = java.nio.file.Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Gson starts from the no-arg constructor, so any key missing from the file keeps its
            // field default above. An empty file yields null instead of an instance.
            Config loaded = GSON.fromJson(r, Config.class);
            // A null result (empty file) leaves the current values in place.
            if (loaded != null) current = loaded;
        } catch (Exception e) {
            // A malformed file keeps the previous values, and the file itself is left as it is.
            GaldaLix.LOGGER.error("[GaldaLix] bad config, using defaults", e);
            return;
        }
        // Runs only after a successful read, so a bad file is never replaced.
        save(); // write back so any newly added keys appear with their defaults
    }

    public static void save() {
        try {
            // Creates the config directory if it is missing. The parent is never null because
            // path() always resolves inside configDir.
            java.nio.file.Files.createDirectories(path().getParent());
            try (java.io.Writer w = java.nio.file.Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
                GSON.toJson(current, w);
            }
        } catch (Exception e) {
            GaldaLix.LOGGER.error("[GaldaLix] could not save config", e);
        }
    }

}
