// Stand-in for the Minecraft dedicated server, doing the host's part for the mod and no more: it loads
// the mods as Fabric Loader does, hands its dispatcher to CommandRegistrationCallback, and ticks 20
// times a second, each tick first running the console lines typed since the last one and then firing
// END_SERVER_TICK. A console line is a command, "summon <entity id> [custom name]", a partly typed line
// ending in a Tab (its suggestions are printed), or "stop".
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1299;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2232;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_7157;
import net.minecraft.class_7923;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

public class MinecraftServer {

    /** The overworld, the_nether and the_end. */
    private final List<class_3218> worlds = List.of(new class_3218(), new class_3218(), new class_3218());
    private final class_3324 playerManager = new class_3324(this);
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final class_2168 consoleSource = new class_2168(this, 4);
    private final Queue<String> typedLines = new ConcurrentLinkedQueue<>();
    private final Consumer<String> console;
    private volatile boolean running = true;

    public MinecraftServer(Consumer<String> console) {
        this.console = console;
        FabricLoader.getInstance().initializeMods();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_2170.class_5364.DEDICATED);
    }

    public static void main(String[] args) throws InterruptedException {
        MinecraftServer server = new MinecraftServer(System.out::println);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.typedLines.add(line);
                }
            } catch (IOException e) {
                server.log("Could not read the console: " + e.getMessage());
            }
            server.typedLines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.log("Done! Type a command, a partly typed line and Tab, or stop.");
        for (long nextTick = System.nanoTime(); server.running; ) {
            server.tick();
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
        }
        server.log("Stopping the server");
    }

    public void tick() {
        for (String line; running && (line = typedLines.poll()) != null; ) {
            runLine(line, consoleSource);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void runLine(String line) {
        runLine(line, consoleSource);
    }

    public void runLine(String line, class_2168 source) {
        try {
            if (line.endsWith("\t")) {
                log(String.join(" ", dispatcher.getCompletionSuggestions(line.substring(0, line.length() - 1), source).getList()));
            } else if (line.equals("stop")) {
                running = false;
            } else if (line.startsWith("summon ")) {
                summon(line.substring("summon ".length()).split(" ", 2));
            } else if (!line.isBlank()) {
                dispatcher.execute(line, source);
            }
        } catch (CommandSyntaxException e) {
            log(e.getMessage());
        }
    }

    private void summon(String[] arguments) throws CommandSyntaxException {
        class_2960 id = class_2232.method_9441().parse(arguments[0]);
        class_1299 type = class_7923.field_41177.method_10223(id);
        if (type == null) {
            throw new CommandSyntaxException("Unknown entity type: " + id);
        }
        // The entity always appears in the first world and takes only a custom name, unlike
        // Minecraft's summon, which uses the source's own world and position and also accepts
        // coordinates and NBT.
        worlds.get(0).spawn(type, arguments.length > 1 ? arguments[1] : null);
        log("Summoned new " + id);
    }

    public void log(String message) {
        console.accept(message);
    }

    /** Its worlds. */
    public List<class_3218> method_3738() {
        return worlds;
    }

    /** Its player manager. */
    public class_3324 method_3760() {
        return playerManager;
    }
}
