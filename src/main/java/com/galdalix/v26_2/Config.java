/*
 * Holds every tunable setting as a public field with its default, and keeps one shared instance
 * that the rest of the mod reads through get(). load() reads galdalix.json from the config
 * directory with Gson, replaces the shared instance with the parsed one, and writes the result
 * back with save(). A missing file is created from the values in memory, and both methods log
 * their I/O or parse failures instead of throwing. configDir(Path) only affects later load() and
 * save() calls, so it has to run before load() to redirect the file.
 */
package com.galdalix.v26_2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Gson maps each public field to a JSON key of the same name. Renaming a field therefore drops the
 * old key's value: it is ignored on the next load, and the write-back leaves it out.
 */
public final class Config {
	/* ---------------- Village ---------------- */
	public double villageRadius = 64;
	public int villageResolveInterval = 600;
	public int villageResolveRetryInterval = 100;
	public int villageStartingStock = 64;
	public int villageThreatScanInterval = 40;
	public double villageThreatScanHeight = 8;
	public int villageProduceInterval = 1200;
	public int villageProduceAmount = 8;
	public int villageStockCap = 128;

	/* ---------------- Police ---------------- */
	public double policeSightRadius = 16;
	public double policeMaxChase = 28;
	public float policeDamage = 4.0f;
	public int policeAttackCooldown = 20;
	public int policeThinkInterval = 10;
	public int policeScanInterval = 30;
	public double policeSightHeight = 4;
	public double policeGuardRadius = 9;
	public int policePatrolInterval = 120;
	public double policeGolemSearchRadius = 48;

	/* ---------------- Pistol (police firearm) ---------------- */
	public float pistolDamage = 5.0f;
	public double pistolRange = 24;
	public int pistolCooldown = 30;

	/* ---------------- Iron golems ---------------- */
	public int policeGolemScanInterval = 200;
	public boolean policeDefendWholeVillage = true;
	public boolean golemVillageDefence = true;
	public int golemThinkInterval = 40;
	public double golemLeash = 48;

	/* ---------------- Builders ---------------- */
	public double builderSiteSearchRadius = 64;
	public int builderPlaceInterval = 40;
	public int builderCarryCapacity = 6;
	public int builderThinkInterval = 20;
	public int builderSearchInterval = 100;
	public int siteBlockedTicks = 1200;

	/* ---------------- Scaffolding to reach foundations ---------------- */
	public boolean builderScaffolding = true;
	public int builderScaffoldAfterTicks = 100;
	public int builderMaxScaffold = 24;
	/**
	 * Written in namespace:path form, as a block identifier.
	 */
	public String builderScaffoldBlock = "minecraft:dirt";

	/* ---------------- Village repair ---------------- */
	public boolean repairVillageDamage = true;
	public int maxRepairBlocksPerEvent = 64;

	/* ---------------- Night scouts ---------------- */
	public int scoutThinkInterval = 30;
	public int scoutScanInterval = 80;
	public int scoutPlaceInterval = 60;
	public double scoutRadius = 40;
	public int scoutTorchesPerTrip = 8;
	public int scoutMaxTorchesPerNight = 24;

	/* ---------------- Breeders ---------------- */
	public int breederThinkInterval = 40;
	public double breederRadius = 32;
	public int breederHerdInterval = 60;
	public int breederBreedInterval = 2400;
	public int breederMaxPerSpecies = 10;
	public int breederFeedPerTrip = 4;
	public int breederPenScanInterval = 6000;

	/* ---------------- Explorers ---------------- */
	public int explorerThinkInterval = 40;
	public double explorerMinDistance = 48;
	public double explorerMaxDistance = 128;
	public int explorerRations = 5;
	public int explorerSupplyCost = 6;
	public int explorerStockPerFind = 3;

	/* ---------------- Role quotas ---------------- */
	public int quotaPolice = 5;
	/** Tickets on the police desk point of interest. */
	public int policeDeskCapacity = 5;

	public int quotaBuilder = 1;
	public int quotaNightScout = 1;
	public int quotaBreeder = 1;
	public int quotaExplorer = 1;
	public int quotaMayor = 1;
	public int quotaDoctor = 1;
	public int quotaShopkeeper = 1;

	/* ---------------- Shopkeeper ---------------- */
	public int shopkeeperThinkInterval = 60;
	public int shopkeeperStockPerDay = 6;

	/* ---------------- Doctor ---------------- */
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

	/* ---------------- Mayor ---------------- */
	public int mayorThinkInterval = 40;
	public boolean mayorCommissionsBuildings = true;
	public int buildingCommissionCost = 32;
	public int mayorCensusInterval = 300;

	/* ---------------- Government buildings ---------------- */
	public boolean guaranteedVillageBuildings = true;
	public double villageBuildingRadius = 34;
	public int villageBuildingMinScore = -40;

	public boolean generateVillageBuildings = false;

	public int policeStationWeight = 2;
	public int hospitalWeight = 2;

	/* ---------------- Job sites in buildings ---------------- */
	public boolean generateJobSites = true;
	public int jobSitesPerVillage = 1;

	/* ---------------- Unfinished villages ---------------- */
	public boolean unfinishedVillages = true;
	public double unfinishedChunkChance = 0.55;
	public int unfinishedBlocksPerChunk = 10;
	public int unfinishedFloorProtection = 1;
	public int maxVillagerWorkPerTick = 16;

	/* ---------------- Persistence ---------------- */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * load() replaces this reference wholesale rather than updating fields in place. A caller that
	 * stored an earlier get() result keeps the old values.
	 */
	private static Config current = new Config();

	public static Config get() {
		return current;
	}

	/**
	 * A relative path, so it resolves against the process working directory unless configDir(Path)
	 * replaces it.
	 */
	private static Path configDir = Path.of("config");

	public static void configDir(Path dir) {
		configDir = dir;
	}

	private static Path path() {
		// Recomputed on every call, so a later configDir change applies to the next load or save.
		return configDir.resolve("galdalix.json");
	}

	/**
	 * A missing file gets the current values written out. A file that fails to parse leaves the
	 * current values in place and is itself left as it is. An empty file makes fromJson return
	 * null, and that also keeps the current values.
	 */
	public static void load() {
		Path file = path();
		// The first run writes the current values, normally the field defaults, and creates the
		// directory through save().
		if (!Files.exists(file)) {
			save();
			return;
		}
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			// Config has a no-argument constructor, so Gson builds the object with all field
			// initializers applied. Keys absent from the file keep their defaults, and keys with
			// no matching field are ignored.
			Config loaded = GSON.fromJson(r, Config.class);
			if (loaded != null)
				current = loaded;
		} catch (Exception e) {
			GaldaLix.LOGGER.error("[GaldaLix] bad config, using defaults", e);
			// Returning here skips the write-back, so a file that failed to parse is not
			// overwritten.
			return;
		}
		// The file is written back after every load that read it. Keys added since it was written
		// appear with their defaults.
		save();
	}

	public static void save() {
		try {
			// Creates the directory on each save, so a configDir pointing at a directory that does
			// not yet exist still works.
			Files.createDirectories(path().getParent());
			try (Writer w = Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
				// Pretty printing writes one key per line, which keeps the file editable by hand.
				GSON.toJson(current, w);
			}
		} catch (Exception e) {
			// Failures are only logged. Callers such as load() carry on as if the write succeeded.
			GaldaLix.LOGGER.error("[GaldaLix] could not save config", e);
		}
	}
}
