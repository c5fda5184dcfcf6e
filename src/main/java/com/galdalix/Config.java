/*
 * Holds every tunable value of the mod as public fields with defaults, and stores them as
 * pretty-printed JSON named galdalix.json under a settable directory. Gson maps each field by its
 * name, so the JSON keys are the field names. A key missing from the file keeps the field's
 * initializer value, because Gson builds the object through the implicit no-arg constructor.
 * Callers read the shared instance through get(), and load() may swap that instance. configDir
 * must therefore be set before load, and a reference taken before a load keeps the old values.
 */
package com.galdalix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Mod config, read from and written back to galdalix.json in the config directory. */
public final class Config {

    public double villageRadius = 64;
    public int villageResolveInterval = 600;
    public int villageResolveRetryInterval = 100;
    public int villageStartingStock = 64;
    public int villageThreatScanInterval = 40;
    public double villageThreatScanHeight = 8;
    public int villageProduceInterval = 1200;
    public int villageProduceAmount = 8;
    public int villageStockCap = 128;

    public double policeSightRadius = 16;
    public double policeMaxChase = 28;
    public float policeDamage = 4f;
    public int policeAttackCooldown = 20;
    public int policeThinkInterval = 10;
    public int policeScanInterval = 30;
    public double policeSightHeight = 4;
    public double policeGuardRadius = 9;
    public int policePatrolInterval = 120;
    public double policeGolemSearchRadius = 48;

    public float pistolDamage = 5f;
    public double pistolRange = 24;
    public int pistolCooldown = 30;
    public int policeGolemScanInterval = 200;
    public boolean policeDefendWholeVillage = true;
    public boolean golemVillageDefence = true;
    public int golemThinkInterval = 40;
    public double golemLeash = 48;

    public double builderSiteSearchRadius = 64;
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

    public int scoutThinkInterval = 30;
    public int scoutScanInterval = 80;
    public int scoutPlaceInterval = 60;
    public double scoutRadius = 40;
    public int scoutTorchesPerTrip = 8;
    public int scoutMaxTorchesPerNight = 24;

    public int breederThinkInterval = 40;
    public double breederRadius = 32;
    public int breederHerdInterval = 60;
    public int breederBreedInterval = 2400;
    public int breederMaxPerSpecies = 10;
    public int breederFeedPerTrip = 4;
    public int breederPenScanInterval = 6000;

    public int explorerThinkInterval = 40;
    public double explorerMinDistance = 48;
    public double explorerMaxDistance = 128;
    public int explorerRations = 5;
    public int explorerSupplyCost = 6;
    public int explorerStockPerFind = 3;

    public int quotaPolice = 5;
    /**
     * Read by ModContent.Profession.ticketCount for any profession with a negative tickets value.
     * The police profession passes -1, so by default the police post admits 5 villagers.
     */
    public int policeDeskCapacity = 5;
    public int quotaBuilder = 1;
    public int quotaNightScout = 1;
    public int quotaBreeder = 1;
    public int quotaExplorer = 1;

    public int quotaMayor = 1;
    public int quotaDoctor = 1;
    public int quotaShopkeeper = 1;

    public int shopkeeperThinkInterval = 60;
    public int shopkeeperStockPerDay = 6;

    public int doctorThinkInterval = 40;
    public boolean doctorResurrection = true;
    public int doctorReviveInterval = 400;
    public int doctorRevivalsPerMorning = 3;
    public int doctorRevivalCost = 24;
    public boolean doctorHealing = true;
    public int doctorHealInterval = 200;
    public float doctorHealAmount = 6f;
    public int doctorHealCost = 2;
    public int doctorMaxGraves = 12;

    public int mayorThinkInterval = 40;
    public boolean mayorCommissionsBuildings = true;
    public int buildingCommissionCost = 32;
    public int mayorCensusInterval = 300;

    public boolean guaranteedVillageBuildings = true;
    public double villageBuildingRadius = 34;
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

    public int maxVillagerWorkPerTick = 16;

    /**
     * One instance serves both reading and writing; pretty printing writes the file indented with
     * one key per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts as a default instance, so get() returns defaults until load() replaces it with a
     * successfully parsed, non-null object.
     */
    private static Config current = new Config();

    public static Config get() {
        return current;
    }

    /**
     * A relative path, so file operations resolve it against the process working directory unless
     * configDir() is called first.
     */
    private static Path configDir = Path.of("config");

    /**
     * Affects only later calls, since path() resolves the file each time; the current values are
     * not reloaded.
     */
    public static void configDir(Path dir) {
        configDir = dir;
    }

    private static Path path() {
        return configDir.resolve("galdalix.json");
    }

    /**
     * A missing file is created from defaults. Otherwise the file is parsed and, if that succeeds,
     * written back, so keys absent from it are added with their default values.
     */
    public static void load() {
        // On a first run the missing file is written from current, which still holds the defaults
        // set at class initialisation.
        Path file = path();
        if (!Files.exists(file)) {
            save();
            return;
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Config loaded = GSON.fromJson(r, Config.class);
            // Gson returns null for an empty file. In that case current stays, and the save below
            // fills the empty file with those values.
            if (loaded != null) current = loaded;
        } catch (Exception e) {
            // On a parse failure the current values stay, and the unreadable file is left as it is.
            GaldaLix.LOGGER.error("[GaldaLix] bad config, using defaults", e);
            return;
        }
        // The rewrite uses Gson's layout of the fields, so keys in the file that match no field
        // are not written back.
        save();
    }

    public static void save() {
        try {
            // path() always has configDir as its parent, so this creates that directory when it is
            // absent; an existing directory is not an error.
            Files.createDirectories(path().getParent());
            try (Writer w = Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
                GSON.toJson(current, w);
            }
        } catch (Exception e) {
            // Failures are only logged, not thrown, so a failed write during load() still leaves
            // the loaded values in effect.
            GaldaLix.LOGGER.error("[GaldaLix] could not save config", e);
        }
    }
}
