package com.galdalix.v1_21_1_fabric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Server-side tunables. Loaded from galdalix.json in the config directory, and written
 * back with defaults when the file is missing.
 */
public final class Config {
	// -- village detection --

	/** Radius of a village, in blocks. */
	public double villageRadius = 64.0;

	/** Ticks between village recomputations (600 = 30 s). */
	public int villageResolveInterval = 600;

	/** Ticks between village recomputation retries (100 = 5 s). */
	public int villageResolveRetryInterval = 100;

	/** Stock a village starts with the first time it is resolved. */
	public int villageStartingStock = 64;

	// -- village threat response --

	/** Ticks between scans for a hostile near each village (40 = 2 s). */
	public int villageThreatScanInterval = 40;

	/** Vertical reach of the village threat scan, in blocks. */
	public double villageThreatScanHeight = 8.0;

	// -- village production --

	/** Ticks between rolls granting a village its staples (1200 = 1 min). */
	public int villageProduceInterval = 1200;

	/** How many items a village produces per roll. */
	public int villageProduceAmount = 8;

	/** Stock level at which a village stops producing. */
	public int villageStockCap = 128;

	// -- police --

	/** Sight range for a police officer chasing a threat. */
	public double policeSightRadius = 16.0;

	/** Max distance a threat may pull the officer from their guard point. */
	public double policeMaxChase = 28.0;

	/** Damage per police hit. */
	public float policeDamage = 4.0f;

	/** Ticks between police swings. */
	public int policeAttackCooldown = 20;

	/** Ticks between police brain updates. */
	public int policeThinkInterval = 10;

	/** Ticks between scans for hostiles near the desk. */
	public int policeScanInterval = 30;

	/** Vertical slack on police target sight, in blocks. */
	public double policeSightHeight = 4.0;

	/** Radius an officer keeps around their guard point. */
	public double policeGuardRadius = 9.0;

	/** Ticks between changing an idling officer's patrol point (120 = 6 s). */
	public int policePatrolInterval = 120;

	/** Search radius for police-officer golems. */
	public double policeGolemSearchRadius = 48.0;

	/** Damage per pistol shot. */
	public float pistolDamage = 5.0f;

	/** Range of the pistol. */
	public double pistolRange = 24.0;

	/** Ticks between pistol shots. */
	public int pistolCooldown = 30;

	/** Ticks between scans for police-officer golems. */
	public int policeGolemScanInterval = 200;

	/** Whether constables defend the whole village, not just the area around their desk. */
	public boolean policeDefendWholeVillage = true;

	/** Whether iron golems help defend the village. */
	public boolean golemVillageDefence = true;

	/** Ticks between golem guard scans. */
	public int golemThinkInterval = 40;

	/** Max distance a golem chases a threat from its home. */
	public double golemLeash = 48.0;

	// -- builder --

	/** How far a builder looks for a site to fill. */
	public double builderSiteSearchRadius = 64.0;

	/** Ticks between block placements at the build site. */
	public int builderPlaceInterval = 40;

	/** Blocks one supply trip from the stockpile carries to the site. */
	public int builderCarryCapacity = 6;

	/** Ticks between builder brain updates. */
	public int builderThinkInterval = 20;

	/** Ticks between builder searches for a new site. */
	public int builderSearchInterval = 100;

	/** Ticks a builder leaves a site alone after it turned out blocked (1200 = 1 min). */
	public int siteBlockedTicks = 1200;

	// -- builder scaffolding --

	/** Whether builders pile up scaffolding to reach sites. */
	public boolean builderScaffolding = true;

	/** Ticks a builder tries to reach a site before scaffolding toward it (100 = 5 s). */
	public int builderScaffoldAfterTicks = 100;

	/** Most blocks a builder piles up to bridge one gap. */
	public int builderMaxScaffold = 24;

	/** Block the builder scaffolds with. */
	public String builderScaffoldBlock = "minecraft:dirt";

	/** Whether builders repair damage done to their village. */
	public boolean repairVillageDamage = true;

	/** Most blocks one repair event is allowed to patch. */
	public int maxRepairBlocksPerEvent = 64;

	// -- night scout --

	/** Ticks between lamplighter brain updates. */
	public int scoutThinkInterval = 30;

	/** Ticks between scans for dark spots a torch could serve. */
	public int scoutScanInterval = 80;

	/** Ticks between torch placements. */
	public int scoutPlaceInterval = 60;

	/** Radius a scout patrols. */
	public double scoutRadius = 40.0;

	/** Torches a scout carries per trip. */
	public int scoutTorchesPerTrip = 8;

	/** Most torches a scout places in one night. */
	public int scoutMaxTorchesPerNight = 24;

	// -- breeder --

	/** Ticks between breeder brain updates. */
	public int breederThinkInterval = 40;

	/** Max distance the breeder roams while tending the herd. */
	public double breederRadius = 32.0;

	/** Ticks between herding sweeps (60 = 3 s). */
	public int breederHerdInterval = 60;

	/** Ticks between breeding rounds (2400 = 2 min). */
	public int breederBreedInterval = 2400;

	/** The breeder stops breeding a species once this many of it are around. */
	public int breederMaxPerSpecies = 10;

	/** Food items a breeder carries from the stockpile per trip. */
	public int breederFeedPerTrip = 4;

	/** Ticks between scans for pens. */
	public int breederPenScanInterval = 6000;

	// -- explorer --

	/** Ticks between explorer brain updates. */
	public int explorerThinkInterval = 40;

	/** Nearest expedition destination the explorer will head for, in blocks. */
	public double explorerMinDistance = 48.0;

	/** Farthest expedition destination the explorer will head for, in blocks. */
	public double explorerMaxDistance = 128.0;

	/** Rations an explorer packs for the journey. */
	public int explorerRations = 5;

	/** Stock an expedition draws from the stockpile before setting out. */
	public int explorerSupplyCost = 6;

	/** Items an explorer brings home from each find. */
	public int explorerStockPerFind = 3;

	// -- job quotas --

	/** Constables one village wants. */
	public int quotaPolice = 5;

	/** Job-site tickets a police desk offers. */
	public int policeDeskCapacity = 5;

	/** Builders one village wants. */
	public int quotaBuilder = 1;

	/** Lamplighters one village wants. */
	public int quotaNightScout = 1;

	/** Breeders one village wants. */
	public int quotaBreeder = 1;

	/** Explorers one village wants. */
	public int quotaExplorer = 1;

	/** Mayors one village wants. */
	public int quotaMayor = 1;

	/** Doctors one village wants. */
	public int quotaDoctor = 1;

	/** Shopkeepers one village wants. */
	public int quotaShopkeeper = 1;

	/** Ticks between shopkeeper brain updates (60 = 3 s). */
	public int shopkeeperThinkInterval = 60;

	/** Items a shopkeeper restocks per day. */
	public int shopkeeperStockPerDay = 6;

	/** Ticks between doctor brain updates. */
	public int doctorThinkInterval = 40;

	/** Whether doctors revive dead villagers. */
	public boolean doctorResurrection = true;

	/** Ticks between revivals (400 = 20 s). */
	public int doctorReviveInterval = 400;

	/** Most dead one doctor revives per morning. */
	public int doctorRevivalsPerMorning = 3;

	/** Stock one revival costs. */
	public int doctorRevivalCost = 24;

	/** Whether doctors heal wounded villagers. */
	public boolean doctorHealing = true;

	/** Ticks between healings of a wounded villager (200 = 10 s). */
	public int doctorHealInterval = 200;

	/** Health restored per healing. */
	public float doctorHealAmount = 6.0f;

	/** Stock one healing costs. */
	public int doctorHealCost = 2;

	/** Most graves a doctor keeps track of. */
	public int doctorMaxGraves = 12;

	/** Ticks between mayor brain updates. */
	public int mayorThinkInterval = 40;

	/** Whether the mayor commissions buildings. */
	public boolean mayorCommissionsBuildings = true;

	/** Stock one building commission costs. */
	public int buildingCommissionCost = 32;

	/** Ticks between mayor censuses (300 = 15 s). */
	public int mayorCensusInterval = 300;

	// -- village construction --

	/** Whether villages are given their guaranteed buildings. */
	public boolean guaranteedVillageBuildings = true;

	/** How far from the bell village buildings are placed, in blocks. */
	public double villageBuildingRadius = 34.0;

	/** Minimum siting score for a village building. */
	public int villageBuildingMinScore = -40;

	/** Whether village buildings are generated with the world. */
	public boolean generateVillageBuildings = false;

	/** Weight of police stations among generated buildings. */
	public int policeStationWeight = 2;

	/** Weight of hospitals among generated buildings. */
	public int hospitalWeight = 2;

	// -- generated job sites --

	public boolean generateJobSites = true;

	/** Job sites generated per village. */
	public int jobSitesPerVillage = 1;

	// -- unfinished-village generation --

	public boolean unfinishedVillages = true;

	/** Chance any one chunk near a village is left unfinished (0-1). */
	public double unfinishedChunkChance = 0.55;

	/** Blocks removed from an unfinished chunk. */
	public int unfinishedBlocksPerChunk = 10;

	/** Floor layers protected from being removed. */
	public int unfinishedFloorProtection = 1;

	// -- chunked work --

	/** The per-tick budget for all block-by-block villager work. */
	public int maxVillagerWorkPerTick = 16;

	/**
	 * Pretty printing writes the file indented, one key per line, so it can be edited by hand.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Starts as the defaults, so get() returns usable values before load() runs, and also when
	 * load() fails.
	 */
	private static Config current = new Config();

	/**
	 * Returns the live instance, which load() replaces outright. Read through get() each time
	 * rather than keeping a reference, or a reload will not be seen.
	 */
	public static Config get() {
		return current;
	}

	/**
	 * This is a relative path, so it resolves against the process working directory until
	 * configDir(Path) replaces it.
	 */
	private static Path configDir = Path.of("config");

	/**
	 * Takes effect on the next load() or save(). Call it before load(), or the file is read from
	 * the default directory.
	 */
	public static void configDir(Path dir) {
		configDir = dir;
	}

	/**
	 * Resolved on every call, so a later configDir change moves both reads and writes.
	 */
	private static Path path() {
		return configDir.resolve("galdalix.json");
	}

	/**
	 * There are three outcomes. A missing file is written out from the current values. A malformed
	 * or unreadable file is logged, the current values stay and the file is left as it is. A
	 * readable file replaces them and is then rewritten from the values in use.
	 */
	public static void load() {
		Path file = path();
		if (!Files.exists(file)) {
			save();
			return;
		}
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			// Gson builds the object through the no-argument constructor, so a key absent from the
			// file keeps its field default. Keys the class does not have are ignored, and the
			// write-back drops them.
			Config loaded = GSON.fromJson(reader, Config.class);
			// An empty file parses to null; the values already in use are kept then.
			if (loaded != null) {
				current = loaded;
			}
		} catch (Exception e) {
			// Nothing is rethrown; the mod keeps running on whatever current held before this
			// call.
			GaldaLix.LOGGER.error("[GaldaLix] bad config, using defaults", e);
			return;
		}
		// write back so any newly added keys appear with defaults
		save();
	}

	/**
	 * Writes every field of current, creating the directory first. Failures are logged and never
	 * thrown, so callers never see an exception from an unwritable directory.
	 */
	public static void save() {
		try {
			Files.createDirectories(path().getParent());
			try (Writer writer = Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
				GSON.toJson(current, writer);
			}
		} catch (Exception e) {
			GaldaLix.LOGGER.error("[GaldaLix] could not save config", e);
		}
	}
}
