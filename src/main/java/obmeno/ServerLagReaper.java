/*
 * Loads settings from a JSON config file and entity ids from a separate JSON blacklist file into
 * static fields, registers four operator commands, and hooks an end-of-tick callback that counts
 * ticks toward a clearing interval. As the count nears the interval, the callback broadcasts
 * countdown warnings at chosen seconds. When the count reaches the interval, it runs
 * performKillAll over every world and starts a new cycle. The tick callback, the commands and the
 * suggestion providers all share the static settings, tickCounter, sentCountdownWarnings and
 * ENTITY_BLACKLIST. loadConfig must run before loadBlacklist, because it hands over a blacklist
 * read from the older config format for migration.
 */
package obmeno;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2232;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerLagReaper implements ModInitializer {

    public static final String MOD_ID = "server-lag-reaper-4t7nxyzb";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("Lag Removal")
            .resolve("config.json");
    private static final Path BLACKLIST_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("Lag Removal")
            .resolve("blacklist.json");
    /**
     * Compared against each entity's type id string in performKillAll, before the configurable
     * blacklist; these entries cannot be removed by command or file.
     */
    private static final Set<String> ALWAYS_PROTECTED_ENTITY_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "minecraft:villager",
            "minecraft:armor_stand",
            "minecraft:item_frame"
    )));

    // --- Default Settings ---
    public static final Set<String> ENTITY_BLACKLIST = new LinkedHashSet<>();
    /**
     * Settings count ticks at 20 per second: applyConfig sets this to seconds times 20, so a delay
     * of 30 gives 600, and never less than 20.
     */
    public static int autoKillIntervalTicks = 600; // 30 Seconds
    public static boolean warnBeforeKill = true;
    public static boolean excludeNametagged = true;
    /**
     * applyConfig derives this as the interval minus one, capped at 200, so a 1-second interval
     * (20 ticks) gives 19 and a 45-second one gives 200.
     */
    public static int warningTicks = 200; // 10 Seconds
    /**
     * Incremented once per end-of-server tick; reset to 0 after each clear and on config reload.
     */
    private static int tickCounter = 0;
    /**
     * Holds the remaining-second values already announced this cycle, because about 20 consecutive
     * ticks round up to the same second and each would otherwise repeat the warning.
     */
    private static final Set<Integer> sentCountdownWarnings = new HashSet<>();
    /**
     * Offers every id from class_7923.field_41177.method_10235() when adding to the blacklist.
     */
    private static final SuggestionProvider<class_2168> REGISTERED_ENTITY_TYPE_SUGGESTIONS =
            (context, builder) -> class_2172.method_9270(class_7923.field_41177.method_10235(), builder);
    private static final SuggestionProvider<class_2168> BLACKLIST_REMOVE_SUGGESTIONS =
            (context, builder) -> {
        // A LinkedHashSet keeps the registry order first and drops a blacklisted id that is
        // already among them.
        Set<class_2960> suggestedEntityIds = new LinkedHashSet<>(class_7923.field_41177.method_10235());

        // Also suggest blacklisted ids that are no longer registered, skipping invalid ones
        for (String entityId : ENTITY_BLACKLIST) {
            // Blacklist strings come from the file with at most trimming, so a failing constructor
            // is caught per entry instead of losing the whole suggestion list.
            try {
                suggestedEntityIds.add(new class_2960(entityId));
            } catch (RuntimeException ignored) {
            }
        }

        return class_2172.method_9270(suggestedEntityIds, builder);
    };

    @Override
    public void onInitialize() {
        LOGGER.info("Initializing Lag Removal Mod!");
        // Settings are loaded before the tick callback is registered, so the first cycle already
        // uses the configured interval.
        loadConfig();

        // --- Register Commands ---
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(class_2170.method_9247("killall")
                    .requires(source -> source.method_9259(2))
                    .executes(context -> {
                        class_2168 source = context.getSource();
                        // The number of removed entities is both reported and returned as the
                        // command result.
                        int killed = performKillAll(source.method_9211());
                        source.method_9226(() -> class_2561.method_43470("[Lag Removal] Removed " + killed + " entities.").method_27692(class_124.field_1060), true);
                        return killed;
                    })
            );

            dispatcher.register(class_2170.method_9247("lr-blacklist-add")
                    .requires(source -> source.method_9259(2))
                    .then(class_2170.method_9244("entity", class_2232.method_9441())
                            .suggests(REGISTERED_ENTITY_TYPE_SUGGESTIONS)
                            .executes(context -> {
                                // Stored in string form so it matches the type id strings that
                                // performKillAll compares; adding an existing id leaves the set
                                // unchanged but still saves and reports success.
                                String entityId = class_2232.method_9443(context, "entity").toString();
                                ENTITY_BLACKLIST.add(entityId);
                                // The file is rewritten on every add; a write failure is only
                                // logged and the in-memory entry stays.
                                saveBlacklist();

                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("[Lag Removal] Added '" + entityId + "' to blacklist.").method_27692(class_124.field_1060),
                                        true
                                );

                                return 1;
                            })
                    )
            );

            dispatcher.register(class_2170.method_9247("lr-blacklist-remove")
                    .requires(source -> source.method_9259(2))
                    .then(class_2170.method_9244("entity", class_2232.method_9441())
                            .suggests(BLACKLIST_REMOVE_SUGGESTIONS)
                            .executes(context -> {
                                String entityId = class_2232.method_9443(context, "entity").toString();
                                // Matches the exact string form; the file is rewritten only when
                                // an entry was actually removed, and the result is 1 or 0
                                // accordingly.
                                boolean removed = ENTITY_BLACKLIST.remove(entityId);

                                if (removed) {
                                    saveBlacklist();
                                    context.getSource().method_9226(
                                            () -> class_2561.method_43470("[Lag Removal] Removed '" + entityId + "' from blacklist.").method_27692(class_124.field_1060),
                                            true
                                    );
                                } else {
                                    context.getSource().method_9226(
                                            () -> class_2561.method_43470("[Lag Removal] '" + entityId + "' was not in the blacklist.").method_27692(class_124.field_1061),
                                            true
                                    );
                                }

                                return removed ? 1 : 0;
                            })
                    )
            );

            dispatcher.register(class_2170.method_9247("lr-config-reload")
                    .requires(source -> source.method_9259(2))
                    .executes(context -> {
                        loadConfig();
                        // Resetting here starts the new interval from zero; otherwise a counter
                        // already past a shorter new interval would trigger a clear on the next
                        // tick, and warnings sent under the old interval would suppress the new
                        // ones.
                        tickCounter = 0;
                        sentCountdownWarnings.clear();

                        context.getSource().method_9226(
                                () -> class_2561.method_43470("[Lag Removal] Config and blacklist reloaded. Automatic clear interval is "
                                        + (autoKillIntervalTicks / 20) + " seconds.")
                                        .method_27692(class_124.field_1060),
                                true
                        );

                        return 1;
                    })
            );
        });

        // --- Auto-Kill/Warning Tick Loop ---
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Incremented before the countdown is computed, so the first tick of a cycle sees
            // interval minus one remaining ticks.
            tickCounter++;

            int remainingTicks = autoKillIntervalTicks - tickCounter;
            // Rounds up to whole seconds: with an interval of 600 and counter 1, (599 + 19) / 20 =
            // 30, equal to the total, so the full-length warning goes out at the start; at counter
            // 600, (0 + 19) / 20 = 0 and no warning is sent.
            int remainingSeconds = (remainingTicks + 19) / 20;
            int totalSeconds = autoKillIntervalTicks / 20;

            // Warning Check
            if (warnBeforeKill && shouldSendCountdownWarning(totalSeconds, remainingSeconds)) {
                // add returns false for a second already announced this cycle, so each second is
                // broadcast at most once.
                if (sentCountdownWarnings.add(remainingSeconds)) {
                    server.method_3760().method_43514(
                            class_2561.method_43470("[Lag Removal] Warning: Clearing entities in "
                                            + formatCountdownDuration(remainingSeconds) + "...")
                                    .method_27692(class_124.field_1054),
                            false
                    );
                }
            }

            // Kill Check
            if (tickCounter >= autoKillIntervalTicks) {
                // Runs when the counter reaches the interval; the counter is reset whether or not
                // anything was removed, while the broadcast only happens for a positive count.
                int killed = performKillAll(server);
                if (killed > 0) {
                    server.method_3760().method_43514(
                            class_2561.method_43470("[Lag Removal] Cleared " + killed + " entities to reduce lag.")
                                    .method_27692(class_124.field_1060),
                            false
                    );
                }
                tickCounter = 0; // Reset timer
                // Clearing lets the same second values be announced again in the next cycle.
                sentCountdownWarnings.clear();
            }
        });
    }

    /**
     * Decides which remaining seconds get a warning: the full length, whole minutes that are
     * multiples of five or exactly 1 or 2, then 30, 15, 10 and 5 down to 1. For a 600-second
     * interval: 600, 300, 120, 60, 30, 15, 10, 5, 4, 3, 2, 1; 240 and 90 are skipped.
     */
    private static boolean shouldSendCountdownWarning(int totalSeconds, int remainingSeconds) {
        // Zero is the tick on which the clear itself happens, so no warning is sent for it.
        if (remainingSeconds <= 0 || remainingSeconds > totalSeconds) {
            return false;
        }

        if (remainingSeconds == totalSeconds) {
            return true;
        }

        if (remainingSeconds >= 60 && remainingSeconds % 60 == 0) {
            int remainingMinutes = remainingSeconds / 60;
            return remainingMinutes % 5 == 0 || remainingMinutes == 2 || remainingMinutes == 1;
        }

        return remainingSeconds == 30
                || remainingSeconds == 15
                || remainingSeconds == 10
                || remainingSeconds <= 5;
    }

    /**
     * Example: 90 gives "1 minute 30 seconds", 120 gives "2 minutes", 1 gives "1 second".
     */
    private static String formatCountdownDuration(int seconds) {
        if (seconds >= 60) {
            int minutes = seconds / 60;
            int leftoverSeconds = seconds % 60;
            String minuteText = minutes + " minute" + (minutes == 1 ? "" : "s");
            if (leftoverSeconds == 0) {
                return minuteText;
            }
            return minuteText + " " + leftoverSeconds + " second" + (leftoverSeconds == 1 ? "" : "s");
        }

        return seconds + " second" + (seconds == 1 ? "" : "s");
    }

    /**
     * The core logic: Scans all worlds and removes entities.
     * Excludes: Players, always-protected types, Named entities (if configured), and Blacklisted IDs.
     */
    public static int performKillAll(MinecraftServer server) {
        // Totals removals across all worlds returned by server.method_3738().
        int killed = 0;

        for (class_3218 world : server.method_3738()) {
            // Removal is deferred to a second pass so that the loop over world.method_27909() does
            // not run while entities are being removed.
            List<class_1297> toRemove = new ArrayList<>();

            for (class_1297 entity : world.method_27909()) {
                // Rule 1: Never remove players
                if (entity instanceof class_1657) continue;

                // Rule 1b: Villagers, armor stands, and item frames stay put.
                String entityTypeId = class_7923.field_41177.method_10221(entity.method_5864()).toString();
                // The type id string is computed once per entity and used for both the protected
                // and blacklist checks, so blacklist entries must use the same form, e.g.
                // "minecraft:zombie".
                if (ALWAYS_PROTECTED_ENTITY_TYPES.contains(entityTypeId)) continue;

                // Rule 2: Check Blacklist
                if (ENTITY_BLACKLIST.contains(entityTypeId)) continue;

                // Rule 3: Don't remove named entities (Nametagged mobs like named pets/livestock)
                if (excludeNametagged && entity.method_16914()) continue;

                toRemove.add(entity);
            }

            for (class_1297 entity : toRemove) {
                // Each collected entity is counted as it is removed, giving the per-world addition
                // to the total.
                entity.method_31472();
                killed++;
            }
        }
        return killed;
    }

    /**
     * A missing file gets defaults applied and written. An existing file that parses to null, such
     * as an empty file, keeps defaults. A read or parse exception is logged and defaults are used.
     * Either way the file is rewritten afterwards.
     */
    private static void loadConfig() {
        LagReaperConfig config = LagReaperConfig.createDefault();
        // Stays null unless a config was actually parsed, so loadBlacklist only migrates entries
        // that really came from the file.
        List<String> legacyBlacklistedEntities = null;

        if (Files.notExists(CONFIG_PATH)) {
            applyConfig(config);
            saveConfig();
        } else {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                LagReaperConfig loaded = GSON.fromJson(reader, LagReaperConfig.class);
                if (loaded != null) {
                    // Null or non-positive fields are replaced with defaults before applyConfig
                    // unboxes them.
                    config = loaded.withDefaultsFilled();
                    legacyBlacklistedEntities = config.blacklistedEntities;
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Failed to load Lag Removal config at {}. Using defaults for this session.", CONFIG_PATH, e);
            }

            applyConfig(config);
        }

        // SavedLagReaperConfig has only the three settings under their current key names, so this
        // rewrite drops older key names and the blacklistedEntities list from config.json; that
        // list survives only through the argument below.
        saveConfig();
        loadBlacklist(legacyBlacklistedEntities);
    }

    /**
     * Boolean fields are unboxed here, so callers pass either the default instance or one passed
     * through withDefaultsFilled. Example: a delay of 45 gives 900 ticks and warningTicks of
     * min(200, 899) = 200.
     */
    private static void applyConfig(LagReaperConfig config) {
        int intervalSeconds = Math.max(1, config.autoClearDelaySeconds);
        autoKillIntervalTicks = intervalSeconds * 20;
        warnBeforeKill = config.showWarning;
        warningTicks = Math.min(200, Math.max(0, autoKillIntervalTicks - 1));
        excludeNametagged = config.preventNamedEntityRemoval;
    }

    private static void saveConfig() {
        SavedLagReaperConfig config = new SavedLagReaperConfig();
        // Converts back to seconds, e.g. 900 ticks gives 45, with a floor of 1.
        config.autoClearDelaySeconds = Math.max(1, autoKillIntervalTicks / 20);
        config.showWarning = warnBeforeKill;
        config.preventNamedEntityRemoval = excludeNametagged;

        try {
            // Creates the "Lag Removal" directory on first save.
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to save Lag Removal config at {}.", CONFIG_PATH, e);
        }
    }

    /**
     * With no blacklist file, entries migrated from the older config become the blacklist and are
     * written out. A JSON array is read directly. A JSON object in the older shape is read and the
     * file rewritten as an array, and any other content leaves the list empty and rewrites the
     * file. On a read or parse exception the blacklist ends up empty and the file is left as it
     * is.
     */
    private static void loadBlacklist(List<String> legacyBlacklistedEntities) {
        List<String> loadedBlacklist = new ArrayList<>();
        boolean shouldNormalizeFile = false;

        // No blacklist file yet: migrate any blacklist stored in the old config format
        if (Files.notExists(BLACKLIST_PATH)) {
            if (legacyBlacklistedEntities != null && !legacyBlacklistedEntities.isEmpty()) {
                loadedBlacklist.addAll(legacyBlacklistedEntities);
            }

            ENTITY_BLACKLIST.clear();
            ENTITY_BLACKLIST.addAll(loadedBlacklist);
            saveBlacklist();
            saveConfig();
            return;
        }

        try (Reader reader = Files.newBufferedReader(BLACKLIST_PATH)) {
            JsonElement loaded = GSON.fromJson(reader, JsonElement.class);
            if (loaded != null && loaded.isJsonArray()) {
                // Array entries are trimmed and blanks dropped by readBlacklistArray.
                loadedBlacklist.addAll(readBlacklistArray(loaded));
            } else if (loaded != null && loaded.isJsonObject()) {
                BlacklistConfig legacyConfig = GSON.fromJson(loaded, BlacklistConfig.class);
                if (legacyConfig != null) {
                    // Entries from the object form are taken as they are, without the trimming or
                    // blank filtering applied to arrays.
                    loadedBlacklist.addAll(legacyConfig.withDefaultsFilled().blacklistedEntities);
                }
                shouldNormalizeFile = true;
            } else {
                shouldNormalizeFile = true;
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to load Lag Removal blacklist at {}. Using defaults for this session.", BLACKLIST_PATH, e);
        }

        // Contents are replaced in place because the set is a final field also read by the
        // commands, suggestions and performKillAll.
        ENTITY_BLACKLIST.clear();
        ENTITY_BLACKLIST.addAll(loadedBlacklist);

        if (shouldNormalizeFile) {
            saveBlacklist();
        }
    }

    private static void saveBlacklist() {
        // Copied to a list so Gson writes a plain JSON array in the set's insertion order.
        List<String> blacklistedEntities = new ArrayList<>(ENTITY_BLACKLIST);
        try {
            Files.createDirectories(BLACKLIST_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(BLACKLIST_PATH)) {
                GSON.toJson(blacklistedEntities, writer);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to save Lag Removal blacklist at {}.", BLACKLIST_PATH, e);
        }
    }

    /**
     * Skips nested arrays, objects and JSON nulls; other primitives are converted to strings.
     * Example: ["minecraft:zombie ", "", 5] gives ["minecraft:zombie", "5"].
     */
    private static List<String> readBlacklistArray(JsonElement element) {
        List<String> blacklistedEntities = new ArrayList<>();

        element.getAsJsonArray().forEach(entry -> {
            if (entry != null && entry.isJsonPrimitive()) {
                String entityId = entry.getAsString().trim();
                if (!entityId.isEmpty()) {
                    blacklistedEntities.add(entityId);
                }
            }
        });

        return blacklistedEntities;
    }

    /**
     * Read model for config.json: the alternate names also accept older camelCase keys, and boxed
     * fields let withDefaultsFilled detect and replace explicit JSON nulls. blacklistedEntities is
     * read only so older configs can hand their list to loadBlacklist.
     */
    private static class LagReaperConfig {
        @SerializedName(value = "auto_clear_delay", alternate = {"autoClearIntervalSeconds"})
        Integer autoClearDelaySeconds = 30;

        @SerializedName(value = "show_warning", alternate = {"warnBeforeAutoClear"})
        Boolean showWarning = true;

        @SerializedName(value = "prevent_named_entity_removal", alternate = {"excludeNametaggedEntities"})
        Boolean preventNamedEntityRemoval = true;

        List<String> blacklistedEntities = new ArrayList<>();

        static LagReaperConfig createDefault() {
            return new LagReaperConfig();
        }

        LagReaperConfig withDefaultsFilled() {
            if (autoClearDelaySeconds == null || autoClearDelaySeconds <= 0) {
                autoClearDelaySeconds = 30;
            }
            if (showWarning == null) {
                showWarning = true;
            }
            if (preventNamedEntityRemoval == null) {
                preventNamedEntityRemoval = true;
            }
            if (blacklistedEntities == null) {
                blacklistedEntities = new ArrayList<>();
            }
            return this;
        }
    }

    /**
     * Write model for config.json with only the three current settings, so saving never writes a
     * blacklist or the older key names.
     */
    private static class SavedLagReaperConfig {
        @SerializedName("auto_clear_delay")
        Integer autoClearDelaySeconds = 30;

        @SerializedName("show_warning")
        Boolean showWarning = true;

        @SerializedName("prevent_named_entity_removal")
        Boolean preventNamedEntityRemoval = true;
    }

    /**
     * The object shape with a "blacklistedEntities" list, accepted in blacklist.json and replaced
     * by a plain array once loaded.
     */
    private static class BlacklistConfig {
        List<String> blacklistedEntities = new ArrayList<>();

        BlacklistConfig withDefaultsFilled() {
            if (blacklistedEntities == null) {
                blacklistedEntities = new ArrayList<>();
            }
            return this;
        }
    }
}
