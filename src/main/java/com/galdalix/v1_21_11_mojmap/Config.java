package com.galdalix.v1_21_11_mojmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Tunable values, loaded from {@code galdalix.json} in the config directory.
 *
 * <p>A plain class read by Gson; the file is written with defaults when it does not exist yet.
 */
public final class Config {

    /** How far from a job site a villager is still considered to live in that village. */
    public double villageRadius = 64;
    /** Game ticks between recounting which villagers belong to a village. */
    public int villageResolveInterval = 600;
    /** Ticks before a recount is retried. */
    public int villageResolveRetryInterval = 100;
    /** Stock a village starts with before any production has run. */
    public int villageStartingStock = 64;

    /** How often, in ticks, the registry checks whether a hostile is inside a village. */
    public double villageThreatScanHeight = 8;
    /** Ticks between threat scans. */
    public int villageThreatScanInterval = 40;

    /** How often, in ticks, a village adds stock. */
    public int villageProduceInterval = 1200;
    /** Stock a village produces each production pass. */
    public int villageProduceAmount = 8;
    /** The most stock a village holds. */
    public int villageStockCap = 128;

    /** How far a Police Villager scans for a target. */
    public double policeSightRadius = 16;
    /** The farthest a Police Villager chases, in blocks. */
    public double policeMaxChase = 28;
    /** Damage a Police Villager deals per hit. */
    public float policeDamage = 4.0f;
    /** Ticks between swings. */
    public int policeAttackCooldown = 20;
    /** Ticks between thinking passes; lower reacts faster and costs more. */
    public int policeThinkInterval = 10;
    /** Ticks between scans for a target. */
    public int policeScanInterval = 30;
    /** Vertical reach of the hostile search. */
    public double policeSightHeight = 4;
    /** How far out a guarding officer patrols from its desk, in blocks. */
    public double policeGuardRadius = 9;
    /** Ticks between patrol passes. */
    public int policePatrolInterval = 120;
    /** How far an officer searches for an iron golem, in blocks. */
    public double policeGolemSearchRadius = 48;

    /** Damage one pistol shot deals. */
    public float pistolDamage = 5.0f;
    /** Pistol range, in blocks. */
    public double pistolRange = 24;
    /** Ticks between pistol shots. */
    public int pistolCooldown = 30;

    /** Ticks between an officer's scans for iron golems. */
    public int policeGolemScanInterval = 200;

    /** Whether officers defend the whole village rather than only the area around their own desk. */
    public boolean policeDefendWholeVillage = true;

    /** Whether iron golems defend their village. */
    public boolean golemVillageDefence = true;
    /** Ticks between a golem's thinking passes. */
    public int golemThinkInterval = 40;
    /** The farthest an iron golem strays from its village, in blocks. */
    public double golemLeash = 48;

    /** How far around a builder it looks for a building site, in blocks. */
    public double builderSiteSearchRadius = 64;
    /** Ticks between placing blocks. */
    public int builderPlaceInterval = 40;
    /** Blocks a builder carries at once. */
    public int builderCarryCapacity = 6;
    /** Ticks between a builder's thinking passes. */
    public int builderThinkInterval = 20;
    /** Ticks between a builder's searches for new work. */
    public int builderSearchInterval = 100;
    /** How long a site may stay blocked, in ticks. */
    public int siteBlockedTicks = 1200;
    /** Whether builders may place scaffolding. */
    public boolean builderScaffolding = true;
    /** Ticks a builder waits before laying scaffolding. */
    public int builderScaffoldAfterTicks = 100;
    /** The most scaffolding blocks a builder keeps placed at one time. */
    public int builderMaxScaffold = 24;
    /** The block used as scaffolding. */
    public String builderScaffoldBlock = "minecraft:dirt";

    /** Whether villagers repair damage done to their village. */
    public boolean repairVillageDamage = true;
    /** The most blocks one destruction event may queue for repair. */
    public int maxRepairBlocksPerEvent = 64;

    /** Ticks between a night scout's thinking passes. */
    public int scoutThinkInterval = 30;
    /** Ticks between a night scout's scans for dark spots. */
    public int scoutScanInterval = 80;
    /** Ticks between torches placed. */
    public int scoutPlaceInterval = 60;
    /** How far a night scout wanders, in blocks. */
    public double scoutRadius = 40;
    /** Torches brought on one trip. */
    public int scoutTorchesPerTrip = 8;
    /** The most torches a scout places in one night. */
    public int scoutMaxTorchesPerNight = 24;

    /** Ticks between a breeder's thinking passes. */
    public int breederThinkInterval = 40;
    /** How far a breeder looks for animals, in blocks. */
    public double breederRadius = 32;
    /** Ticks between herding passes. */
    public int breederHerdInterval = 60;
    /** Ticks between breeding passes. */
    public int breederBreedInterval = 2400;
    /** Animals a breeder keeps per species. */
    public int breederMaxPerSpecies = 10;
    /** Animals fed on one trip. */
    public int breederFeedPerTrip = 4;
    /** Ticks between rescans of the village for animal pens. */
    public int breederPenScanInterval = 6000;

    /** Ticks between an explorer's thinking passes. */
    public int explorerThinkInterval = 40;
    /** The nearest an expedition goes, in blocks. */
    public double explorerMinDistance = 48;
    /** The farthest an expedition goes, in blocks. */
    public double explorerMaxDistance = 128;
    /** Rations an explorer takes along. */
    public int explorerRations = 5;
    /** What a village spends to send an explorer out. */
    public int explorerSupplyCost = 6;
    /** Stock credited to the village for each find. */
    public int explorerStockPerFind = 3;

    /** Villagers per job, per village. */
    public int quotaPolice = 5;
    /**
     * Read through ModContent.Profession.ticketCount when the police point-of-interest type is
     * built. The count is fixed into that type, so a value loaded afterwards does not change it.
     */
    public int policeDeskCapacity = 5; // job-site tickets on one police desk
    public int quotaBuilder = 1;
    public int quotaNightScout = 1;
    public int quotaBreeder = 1;
    public int quotaExplorer = 1;
    public int quotaMayor = 1;
    public int quotaDoctor = 1;
    public int quotaShopkeeper = 1;

    /** Ticks between a shopkeeper's thinking passes. */
    public int shopkeeperThinkInterval = 60;
    /** Stock a shopkeeper takes in per day. */
    public int shopkeeperStockPerDay = 6;

    /** Ticks between the doctor's thinking passes. */
    public int doctorThinkInterval = 40;
    /** Whether the doctor revives dead villagers. */
    public boolean doctorResurrection = true;
    /** Ticks between revival attempts. */
    public int doctorReviveInterval = 400;
    /** How many revivals one morning allows. */
    public int doctorRevivalsPerMorning = 3;
    /** Stock a revival costs the village. */
    public int doctorRevivalCost = 24;
    /** Whether the doctor heals wounded villagers. */
    public boolean doctorHealing = true;
    /** Ticks between the doctor's healing passes. */
    public int doctorHealInterval = 200;
    /** Health a doctor restores to each villager it heals. */
    public float doctorHealAmount = 6.0f;
    /** Stock one healing costs the village. */
    public int doctorHealCost = 2;
    /** The most graves kept at once. */
    public int doctorMaxGraves = 12;

    /** Ticks between the mayor's thinking passes. */
    public int mayorThinkInterval = 40;
    /** Whether the mayor commissions buildings. */
    public boolean mayorCommissionsBuildings = true;
    /** What the village spends to commission one building. */
    public int buildingCommissionCost = 32;
    /** Ticks between the mayor's census of the village. */
    public int mayorCensusInterval = 300;

    /** Whether every village gets the mod's buildings. */
    public boolean guaranteedVillageBuildings = true;
    /** How far from the village centre those buildings may be placed, in blocks. */
    public double villageBuildingRadius = 34;
    /** The lowest placement score a building spot may have. */
    public int villageBuildingMinScore = -40;
    /** Whether the mod's buildings are added to generated villages. */
    public boolean generateVillageBuildings = false;
    /** Weight of the police station among the added buildings. */
    public int policeStationWeight = 2;
    /** Weight of the hospital among the added buildings. */
    public int hospitalWeight = 2;

    /** Whether job-site blocks are generated in villages. */
    public boolean generateJobSites = true;
    /** Job-site blocks generated per village. */
    public int jobSitesPerVillage = 1;

    /** Whether villages generate partly unfinished. */
    public boolean unfinishedVillages = true;
    /** Chance that a village chunk is left unfinished. */
    public double unfinishedChunkChance = 0.55;
    /** Blocks removed per unfinished chunk. */
    public int unfinishedBlocksPerChunk = 10;
    /** Layers above the floor that are never removed. */
    public int unfinishedFloorProtection = 1;

    /** The most villagers that do work in one tick. */
    public int maxVillagerWorkPerTick = 16;

    /**
     * Pretty printing keeps the written file readable and editable by hand. Gson builds a Config
     * through the no-argument constructor, so any field missing from the file keeps its default.
     */
    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();

    /**
     * Starts as the defaults so get() works before load() runs; load() swaps in a new object
     * rather than changing this one.
     */
    private static Config current = new Config();

    /**
     * Returns the object current at the time of the call. A caller that keeps the reference keeps
     * the old values after another load().
     */
    public static Config get() {
        return current;
    }

    /**
     * Relative, so until configDir(Path) is called it resolves against the process's working
     * directory.
     */
    private static Path configDir = Path.of("config");

    /** Points the reader at the config directory before {@link #load()} runs. */
    public static void configDir(Path dir) {
        // Affects only load() and save() calls made after it; a config already loaded is not
        // re-read.
        configDir = dir;
    }

    /**
     * Resolved on every call so a later configDir change is picked up.
     */
    private static Path path() {
        return configDir.resolve("galdalix.json");
    }

    /**
     * If the file is missing, the defaults are written and kept. If it cannot be read or parsed,
     * the error is logged, the current values stay, and the file is left as it is.
     */
    public static void load() {
        Path file = path();
        // Checked before reading so a first run produces a file listing every option with its
        // default.
        if (!Files.exists(file)) {
            save();
            return;
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            var loaded = GSON.fromJson(r, Config.class);
            // Gson returns null for an empty file; the current values then stay.
            if (loaded != null) current = loaded;
        } catch (Exception e) {
            GaldaLix.LOGGER.error("[GaldaLix] bad config, using defaults", e);
            return;
        }
        // Skipped after a failed parse, so a malformed file is kept for the user to correct.
        save(); // rewrite so new fields show up
    }

    /**
     * Writes current as it stands. Failures are logged, never thrown, so a read-only config
     * directory does not stop start-up.
     */
    public static void save() {
        try {
            // Creates the config directory on first run; createDirectories does nothing if it
            // already exists.
            Files.createDirectories(path().getParent());
            try (Writer w = Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
                GSON.toJson(current, w);
            }
        } catch (Exception e) {
            GaldaLix.LOGGER.error("[GaldaLix] could not save config", e);
        }
    }
}
