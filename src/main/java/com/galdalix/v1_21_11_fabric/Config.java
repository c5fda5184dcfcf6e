/*
 * Holds every tunable setting as a public field with a default, and keeps one shared instance that
 * get() returns. load() replaces that instance with a fresh one parsed by Gson; save() writes the
 * current instance back as JSON. A missing file is created from defaults, a readable file is
 * loaded and then rewritten so newly added fields appear in it, and an unreadable file leaves both
 * the in-memory settings and the file untouched. configDir() must be called before load() or
 * save() for another directory to take effect, because path() resolves against it on every call.
 */
package com.galdalix.v1_21_11_fabric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * JSON config, galdalix.json in the config directory. Read by every mind and system.
 *
 * <p>KEEP: camelCase keys.
 */
public final class Config {
    // Village layer.
    public double villageRadius = 64.0;
    public int villageResolveInterval = 600;
    public int villageResolveRetryInterval = 100;
    public int villageStartingStock = 64;
    public int villageThreatScanInterval = 40;
    public double villageThreatScanHeight = 8.0;
    public int villageProduceInterval = 1200;
    public int villageProduceAmount = 8;
    public int villageStockCap = 128;

    // Police and chase.
    public double policeSightRadius = 16.0;
    public double policeMaxChase = 28.0;
    public float policeDamage = 4.0f;
    public int policeAttackCooldown = 20;
    public int policeThinkInterval = 10;
    public int policeScanInterval = 30;
    public double policeSightHeight = 4.0;
    public double policeGuardRadius = 9.0;
    public int policePatrolInterval = 120;

    // Village firepower.
    public double policeGolemSearchRadius = 48.0;
    public float pistolDamage = 5.0f;
    public double pistolRange = 24.0;
    public int pistolCooldown = 30;
    public int policeGolemScanInterval = 200;
    public boolean policeDefendWholeVillage = true;

    // Defending golems.
    public boolean golemVillageDefence = true;
    public int golemThinkInterval = 40;
    public double golemLeash = 48.0;

    // Builder.
    public double builderSiteSearchRadius = 64.0;
    public int builderPlaceInterval = 40;
    public int builderCarryCapacity = 6;
    public int builderThinkInterval = 20;
    public int builderSearchInterval = 100;
    public int siteBlockedTicks = 1200;
    public boolean builderScaffolding = true;
    public int builderScaffoldAfterTicks = 100;
    public int builderMaxScaffold = 24;
    public String builderScaffoldBlock = "minecraft:dirt";
    public boolean repairVillageDamage = true;
    public int maxRepairBlocksPerEvent = 64;

    // Night scout.
    public int scoutThinkInterval = 30;
    public int scoutScanInterval = 80;
    public int scoutPlaceInterval = 60;
    public double scoutRadius = 40.0;
    public int scoutTorchesPerTrip = 8;
    public int scoutMaxTorchesPerNight = 24;

    // Breeder.
    public int breederThinkInterval = 40;
    public double breederRadius = 32.0;
    public int breederHerdInterval = 60;
    public int breederBreedInterval = 2400;
    public int breederMaxPerSpecies = 10;
    public int breederFeedPerTrip = 4;
    public int breederPenScanInterval = 6000;

    // Explorer expeditions.
    public int explorerThinkInterval = 40;
    public double explorerMinDistance = 48.0;
    public double explorerMaxDistance = 128.0;
    public int explorerRations = 5;
    public int explorerSupplyCost = 6;
    public int explorerStockPerFind = 3;

    // Job quotas.
    public int quotaPolice = 5;
    /**
     * Also serves as the police POI ticket count, because the police Profession entry passes -1
     * and ticketCount() falls back to this value.
     */
    public int policeDeskCapacity = 5;
    public int quotaBuilder = 1;
    public int quotaNightScout = 1;
    public int quotaBreeder = 1;
    public int quotaExplorer = 1;

    // Town government and medicine.
    public int quotaMayor = 1;
    public int quotaDoctor = 1;
    public int quotaShopkeeper = 1;

    // Shopkeeper.
    public int shopkeeperThinkInterval = 60;
    public int shopkeeperStockPerDay = 6;

    // Doctor.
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

    // Mayor.
    public int mayorThinkInterval = 40;
    public boolean mayorCommissionsBuildings = true;
    public int buildingCommissionCost = 32;
    public int mayorCensusInterval = 300;

    // Unfinished villages and vanilla look.
    public boolean guaranteedVillageBuildings = true;
    public double villageBuildingRadius = 34.0;
    public int villageBuildingMinScore = -40;
    public boolean generateVillageBuildings = false;
    public int policeStationWeight = 2;
    public int hospitalWeight = 2;
    public boolean generateJobSites = true;
    public int jobSitesPerVillage = 1;
    public boolean unfinishedVillages = true;
    public double unfinishedChunkChance = 0.55;
    public int unfinishedBlocksPerChunk = 10;
    public int unfinishedFloorProtection = 1;

    // Performance.
    public int maxVillagerWorkPerTick = 16;

    /**
     * Gson writes each field name unchanged as its JSON key, so renaming a field orphans that key
     * in existing files; pretty printing puts one key per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts as a defaults instance so get() works before load() runs. load() swaps the reference
     * rather than mutating fields, so anyone who kept an earlier Config keeps its old values.
     */
    private static Config current = new Config();

    public static Config get() { return current; }

    /**
     * Relative, so it resolves against the process working directory until configDir() replaces
     * it.
     */
    private static java.nio.file.Path configDir = java.nio.file.Path.of("config");

    /** Point config at another directory. */
    public static void configDir(java.nio.file.Path dir) { configDir = dir; }

    private static java.nio.file.Path path() {
        return configDir.resolve("galdalix.json");
    }

    /** Load from disk, creating the file with defaults if it is absent. */
    public static void load() {
        java.nio.file.Path p = path();
        // With no file yet, the defaults already in current are written out and kept; if that
        // write fails, save() only logs it.
        if (!Files.exists(p)) {
            save();
            return;
        }
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            // Gson creates the object through the no-argument constructor, so keys missing from
            // the file keep their field defaults and unknown keys are ignored.
            Config loaded = GSON.fromJson(r, Config.class);
            // Gson returns null for an empty file, so current stays as it was; the save below then
            // overwrites the empty file with those values.
            if (loaded != null) current = loaded;
        } catch (Exception e) {
            // current is left as it was, and the unreadable file is left untouched on disk.
            GaldaLix.LOGGER.error("[GaldaLix] bad config, using defaults", e);
            return;
        }
        save(); // write back so new keys appear in the file
    }

    public static void save() {
        try {
            // Creates the directory first so the first run can write into a directory that does
            // not exist yet.
            java.nio.file.Files.createDirectories(path().getParent());
            try (Writer w = java.nio.file.Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
                // The whole current instance is written, so every field appears with its present
                // value.
                GSON.toJson(current, w);
            }
        } catch (Exception e) {
            // A failed write is only logged; the game keeps running on the in-memory settings.
            GaldaLix.LOGGER.error("[GaldaLix] could not save config", e);
        }
    }
}
