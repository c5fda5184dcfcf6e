/*
 * Holds every tunable of the mod as a public field with a default, shares one instance through
 * get(), and mirrors it to galdalix.json as pretty-printed JSON. configDir should be set before
 * load() if the file lives outside the relative config folder, because path() resolves against
 * whatever folder is set at the moment of each call. load() replaces the shared instance with the
 * parsed one and then save() writes it back, so after a successful load and save the file lists
 * every field.
 */
package com.galdalix.v1_21_8_fabric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The mod's tunables, stored as pretty-printed JSON in {@code galdalix.json} inside the config
 * folder.
 */
public final class Config {
    /**
     * Gson uses each field name as its JSON key, so renaming a field makes an existing file's
     * value under the old key be ignored and the default here apply; fields absent from the file
     * keep these initial values because Gson builds the object through the no-argument
     * constructor.
     */
    public double villageRadius = 64.0;
    public int villageResolveInterval = 600;
    public int villageResolveRetryInterval = 100;
    public int villageStartingStock = 64;
    public int villageThreatScanInterval = 40;
    public double villageThreatScanHeight = 8.0;
    public int villageProduceInterval = 1200;
    public int villageProduceAmount = 8;
    public int villageStockCap = 128;

    public double policeSightRadius = 16.0;
    public double policeMaxChase = 28.0;
    public float policeDamage = 4.0F;
    public int policeAttackCooldown = 20;
    public int policeThinkInterval = 10;
    public int policeScanInterval = 30;
    public double policeSightHeight = 4.0;
    public double policeGuardRadius = 9.0;
    public int policePatrolInterval = 120;
    public double policeGolemSearchRadius = 48.0;
    /** Damage of one pistol shot. */
    public float pistolDamage = 5.0F;
    public double pistolRange = 24.0;
    /** Ticks between shots. */
    public int pistolCooldown = 30;
    public int policeGolemScanInterval = 200;

    public boolean policeDefendWholeVillage = true;

    public boolean golemVillageDefence = true;
    public int golemThinkInterval = 40;
    public double golemLeash = 48.0;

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

    public int scoutThinkInterval = 30;
    public int scoutScanInterval = 80;
    public int scoutPlaceInterval = 60;
    public double scoutRadius = 40.0;
    public int scoutTorchesPerTrip = 8;
    public int scoutMaxTorchesPerNight = 24;
    public int breederThinkInterval = 40;
    public double breederRadius = 32.0;
    public int breederHerdInterval = 60;
    public int breederBreedInterval = 2400;
    public int breederMaxPerSpecies = 10;
    public int breederFeedPerTrip = 4;
    public int breederPenScanInterval = 6000;
    public int explorerThinkInterval = 40;
    public double explorerMinDistance = 48.0;
    public double explorerMaxDistance = 128.0;
    public int explorerRations = 5;
    public int explorerSupplyCost = 6;
    public int explorerStockPerFind = 3;

    public int quotaPolice = 5;
    /** Point-of-interest tickets of a police desk. */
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
    public float doctorHealAmount = 6.0F;
    public int doctorHealCost = 2;
    public int doctorMaxGraves = 12;

    public int mayorThinkInterval = 40;
    public boolean mayorCommissionsBuildings = true;
    public int buildingCommissionCost = 32;
    public int mayorCensusInterval = 300;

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

    /** Villager work steps allowed per server tick; the rest wait a tick. */
    public int maxVillagerWorkPerTick = 16;

    /**
     * Static fields such as this one, current and configDir are skipped by Gson's default
     * exclusion, so only the instance tunables reach the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Replaced as a whole by load(), not updated in place, so code that kept an earlier get()
     * result keeps reading the old values; call get() at the point of use.
     */
    private static Config current = new Config();

    public static Config get() {
        return current;
    }

    /**
     * A relative path, so by default it resolves against the process working directory.
     */
    private static Path configDir = Path.of("config");

    /** Sets the folder the config file is read from and written to. */
    public static void configDir(Path dir) {
        configDir = dir;
    }

    private static Path path() {
        return configDir.resolve("galdalix.json");
    }

    /**
     * Reads the file if it exists, keeps the current values otherwise, and writes the result back
     * unless the existing file could not be read.
     */
    public static void load() {
        Path file = path();
        // With no file yet, the current values (the defaults on a first start) are written out to
        // create it.
        if (!Files.exists(file)) {
            save();
            return;
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // An empty file makes fromJson return null, in which case the current instance is kept
            // and then saved, filling the file with it.
            Config loaded = GSON.fromJson(r, Config.class);
            if (loaded != null) current = loaded;
        } catch (Exception e) {
            GaldaLix.LOGGER.error("[GaldaLix] bad config, using defaults", e);
            return;
        }
        // Write back so newly added fields show up in the file.
        save();
    }

    public static void save() {
        try {
            // Creating the parent folder first lets the first save succeed on a fresh install; I/O
            // and serialisation failures are logged and swallowed, so callers get no exception
            // from them.
            Files.createDirectories(path().getParent());
            try (Writer w = Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
                GSON.toJson(current, w);
            }
        } catch (Exception e) {
            GaldaLix.LOGGER.error("[GaldaLix] could not save config", e);
        }
    }
}
