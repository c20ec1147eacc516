/*
 * Runs a MinecraftServer through console lines and ticks, then checks what it prints, which
 * entities each world keeps and what the JSON files under config/Lag Removal contain. Each test
 * gets a new server that logs into the shared console list. The run and ticks helpers clear that
 * list first, so each returns only the output of its own call. Most tests begin with reload, which
 * writes both files itself, so they don't depend on what an earlier test left on disk.
 */
package obmeno;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.class_2168;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerLagReaperTest {

    private static final Path CONFIG = Path.of("config", "Lag Removal", "config.json");
    private static final Path BLACKLIST = Path.of("config", "Lag Removal", "blacklist.json");
    private static final String DEFAULTS = config(30, true, true);

    private final List<String> console = new ArrayList<>();
    private MinecraftServer server;

    @BeforeAll
    static void removeEarlierFiles() throws IOException {
        // These files are deleted once for the whole class, so startWritesDefaultFiles can pass
        // only if starting a server writes both files.
        Files.deleteIfExists(CONFIG);
        Files.deleteIfExists(BLACKLIST);
    }

    @BeforeEach
    void startServer() {
        server = new MinecraftServer(console::add);
    }

    private List<String> run(String line) {
        // The list is cleared first so the result holds only this line's output, and the copy
        // stays fixed when later calls clear or add to console.
        console.clear();
        server.runLine(line);
        return List.copyOf(console);
    }

    private List<String> ticks(int count) {
        console.clear();
        // Each loop pass is one server tick, and the tests count 20 per second of countdown:
        // ticks(60) covers a 3-second cycle and ticks(1220) covers 61 seconds.
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        return List.copyOf(console);
    }

    /** Writes config.json and blacklist.json (removed when null), then reloads them. */
    private List<String> reload(String config, String blacklist) throws IOException {
        // Files.writeString creates no folders, so config/Lag Removal must already exist; it
        // replaces whatever the file held.
        Files.writeString(CONFIG, config);
        if (blacklist == null) {
            Files.deleteIfExists(BLACKLIST);
        } else {
            Files.writeString(BLACKLIST, blacklist);
        }
        return run("lr-config-reload");
    }

    private static String config(int delay, boolean showWarning, boolean preventNamedRemoval) {
        return "{\"auto_clear_delay\": " + delay + ", \"show_warning\": " + showWarning
                + ", \"prevent_named_entity_removal\": " + preventNamedRemoval + "}";
    }

    private void spawn(int world, String id, String customName) {
        server.method_3738().get(world).spawn(class_7923.field_41177.method_10223(new class_2960(id)), customName);
    }

    private List<String> entityIds(int world) {
        // Only the path of each type id is kept, in the world's list order, so expected lists
        // follow spawn order with removed entities left out.
        return server.method_3738().get(world).method_27909().stream()
                .map(entity -> class_7923.field_41177.method_10221(entity.method_5864()).path())
                .collect(Collectors.toList());
    }

    private static JsonElement json(String text) {
        // Comparing parsed elements ignores spacing and object key order but not array order;
        // checks that need the exact text use Files.readString instead.
        return JsonParser.parseString(text);
    }

    private static JsonElement read(Path file) throws IOException {
        return json(Files.readString(file));
    }

    private static List<String> warnings(String... durations) {
        return Arrays.stream(durations).map(duration -> "[Lag Removal] Warning: Clearing entities in " + duration + "...")
                .collect(Collectors.toList());
    }

    @Test
    @Order(1)
    void startWritesDefaultFiles() throws IOException {
        assertEquals(json(DEFAULTS), read(CONFIG));
        assertEquals("[]", Files.readString(BLACKLIST));
    }

    @Test
    void killallRemovesOnlyRemovableEntitiesInEveryWorld() throws IOException {
        reload(DEFAULTS, "[]");
        for (String id : List.of("player", "villager", "armor_stand", "item_frame", "zombie", "item")) {
            spawn(0, id, null);
        }
        spawn(0, "cow", "Bessie");
        spawn(1, "skeleton", null);
        spawn(1, "experience_orb", null);

        // The four removed are zombie and item in world 0 and skeleton and experience_orb in world
        // 1; the cow named Bessie stays because the defaults prevent named removal.
        assertEquals(List.of("[Lag Removal] Removed 4 entities."), run("killall"));
        assertEquals(List.of("player", "villager", "armor_stand", "item_frame", "cow"), entityIds(0));
        assertEquals(List.of(), entityIds(1));
    }

    @Test
    void blacklistAddStoresIdThatKillallThenSpares() throws IOException {
        reload(DEFAULTS, "[]");
        // The trailing tab yields one line of completions; of the registered types, only zombie
        // has a path starting with zom.
        assertEquals(List.of("minecraft:zombie"), run("lr-blacklist-add zom\t"));

        assertEquals(List.of("[Lag Removal] Added 'minecraft:zombie' to blacklist."), run("lr-blacklist-add zombie"));
        assertEquals(json("[\"minecraft:zombie\"]"), read(BLACKLIST));
        spawn(0, "zombie", null);
        spawn(0, "pig", null);
        run("killall");
        assertEquals(List.of("zombie"), entityIds(0));
    }

    @Test
    void blacklistRemoveSuggestsUnregisteredIdsAndRewritesFile() throws IOException {
        reload(DEFAULTS, "[\"minecraft:zombie\", \"othermod:ghost\", \"Not Valid\"]");
        String registered = class_7923.field_41177.method_10235().stream().map(class_2960::toString).collect(Collectors.joining(" "));
        // An empty prefix matches every registered id. After them comes othermod:ghost, the only
        // valid listed id that is not registered; minecraft:zombie is not repeated and Not Valid
        // is left out.
        assertEquals(List.of(registered + " othermod:ghost"), run("lr-blacklist-remove \t"));

        assertEquals(List.of("[Lag Removal] Removed 'othermod:ghost' from blacklist."), run("lr-blacklist-remove othermod:ghost"));
        // Not Valid survives the rewrite even though it is never suggested.
        assertEquals(json("[\"minecraft:zombie\", \"Not Valid\"]"), read(BLACKLIST));
    }

    @Test
    void configReloadAppliesChangedConfigAndRestartsCountdown() throws IOException {
        ticks(10);
        // The 10 earlier ticks' output is dropped because run clears the console. The 1220 ticks
        // that follow are 61 seconds; no clear line is expected, and this test spawns no entity.
        assertEquals(List.of("[Lag Removal] Config and blacklist reloaded. Automatic clear interval is 61 seconds."),
                reload(config(61, true, true), "[]"));
        // An interval of no whole minutes warns at its start, then as the rules for what is left say.
        assertEquals(warnings("1 minute 1 second", "1 minute", "30 seconds", "15 seconds", "10 seconds",
                "5 seconds", "4 seconds", "3 seconds", "2 seconds", "1 second"), ticks(1220));
    }

    @Test
    void autoClearWarnsThenClearsAtTheEndOfTheCycle() throws IOException {
        // A 3-second cycle is 60 ticks: warnings at 3, 2 and 1 seconds, then one clear that counts
        // the zombie in world 0 and the arrow in world 2.
        reload(config(3, true, true), "[]");
        spawn(0, "zombie", null);
        spawn(2, "arrow", null);

        List<String> expected = warnings("3 seconds", "2 seconds", "1 second");
        expected.add("[Lag Removal] Cleared 2 entities to reduce lag.");
        assertEquals(expected, ticks(60));
        assertEquals(List.of(), entityIds(2));
    }

    @Nested
    class KillRules {

        @Test
        void namedEntitiesGoWhenTheirRemovalIsNotPrevented() throws IOException {
            reload(config(30, true, false), "[]");
            spawn(0, "cow", "Bessie");
            assertEquals(List.of("[Lag Removal] Removed 1 entities."), run("killall"));
        }
    }

    @Nested
    class Countdown {

        @Test
        void wholeMinutesWarnAtMultiplesOfFiveMinutesThenTwoAndOne() throws IOException {
            // A 300-second interval, checked over 6000 ticks, warns first at 5 minutes, then at 2
            // and 1 minute, then at the same seconds steps as the 61-second case.
            reload(config(300, true, true), "[]");
            assertEquals(warnings("5 minutes", "2 minutes", "1 minute", "30 seconds", "15 seconds", "10 seconds",
                    "5 seconds", "4 seconds", "3 seconds", "2 seconds", "1 second"), ticks(6000));
        }
    }

    @Nested
    class Config {

        @Test
        void legacyKeysAreReadAndWrittenBackInSnakeCase() throws IOException {
            // The old names map onto auto_clear_delay, show_warning and
            // prevent_named_entity_removal, as the rewritten file checked next shows.
            assertTrue(reload("{\"autoClearIntervalSeconds\": 45, \"warnBeforeAutoClear\": false, \"excludeNametaggedEntities\": false}", "[]")
                    .get(0).endsWith("interval is 45 seconds."));
            assertEquals(json(config(45, false, false)), read(CONFIG));
        }

        @Test
        void zeroDelayFallsBackToThirtySeconds() throws IOException {
            assertTrue(reload("{\"auto_clear_delay\": 0}", "[]").get(0).endsWith("interval is 30 seconds."));
        }

        @Test
        void unparsableConfigGivesDefaultsAndIsRewritten() throws IOException {
            reload(config(45, false, false), "[]");
            assertTrue(reload("{ not json", "[]").get(0).endsWith("interval is 30 seconds."));
            assertEquals(json(DEFAULTS), read(CONFIG));
        }

        @Test
        void blacklistInOldConfigMovesOnlyWhenNoBlacklistFileExists() throws IOException {
            String oldConfig = "{\"blacklistedEntities\": [\"minecraft:cow\"]}";
            // A blacklist file already exists, so its exact text stays and cow from the old config
            // is not added.
            reload(oldConfig, "[\"minecraft:pig\"]");
            assertEquals("[\"minecraft:pig\"]", Files.readString(BLACKLIST));

            // With the blacklist deleted, the old config's list moves into a new blacklist.json,
            // and config.json is rewritten to the defaults.
            reload(oldConfig, null);
            assertEquals(json("[\"minecraft:cow\"]"), read(BLACKLIST));
            assertEquals(json(DEFAULTS), read(CONFIG));
        }
    }

    @Nested
    class BlacklistFile {

        @Test
        void blankAndNonPrimitiveEntriesAreSkippedAndNumbersKeptAsText() throws IOException {
            // The blank text, object, nested array and null are dropped, 42 becomes "42" and "
            // minecraft:pig " is trimmed; the add rewrites the file with cow last.
            reload(DEFAULTS, "[\"  \", {\"a\": 1}, [1], null, 42, \" minecraft:pig \"]");
            run("lr-blacklist-add cow");
            assertEquals(json("[\"42\", \"minecraft:pig\", \"minecraft:cow\"]"), read(BLACKLIST));
        }

        @Test
        void oldObjectFormIsRewrittenAsArray() throws IOException {
            reload(DEFAULTS, "{\"blacklistedEntities\": [\"minecraft:pig\"]}");
            assertEquals(json("[\"minecraft:pig\"]"), read(BLACKLIST));
        }

        @Test
        void emptyFileGivesEmptyListAndIsRewritten() throws IOException {
            reload(DEFAULTS, "");
            assertEquals("[]", Files.readString(BLACKLIST));
        }
    }

    @Nested
    class Commands {

        @Test
        void sourceBelowLevelTwoIsRefused() throws IOException {
            reload(DEFAULTS, "[]");
            spawn(0, "zombie", null);
            console.clear();
            server.runLine("killall", new class_2168(server, 1));
            // A level-1 source gets the same message as an unknown command, because the
            // dispatcher's name lookup refuses it.
            assertEquals(List.of("Unknown or incomplete command: killall"), console);
            assertEquals(List.of("zombie"), entityIds(0));
        }

        @Test
        void invalidIdIsRefusedByBlacklistAdd() throws IOException {
            reload(DEFAULTS, "[]");
            // The dispatcher splits only at the first space, so "Not Valid" reaches the id parser
            // whole and fails there, leaving the file untouched.
            assertTrue(run("lr-blacklist-add Not Valid").get(0).startsWith("Invalid ID"));
            assertEquals("[]", Files.readString(BLACKLIST));
        }

        @Test
        void removingAnUnlistedIdLeavesTheFileAsItWas() throws IOException {
            reload(DEFAULTS, "[\"minecraft:cow\"]");
            // pig is read as minecraft:pig; the file keeps its exact text, so nothing is rewritten
            // when nothing is removed.
            assertEquals(List.of("[Lag Removal] 'minecraft:pig' was not in the blacklist."), run("lr-blacklist-remove pig"));
            assertEquals("[\"minecraft:cow\"]", Files.readString(BLACKLIST));
        }
    }
}
