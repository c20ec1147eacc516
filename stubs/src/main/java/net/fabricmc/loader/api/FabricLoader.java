// Stand-in for Fabric Loader: the server's config folder, and the mods' "main" entrypoints started
// from each fabric.mod.json on the classpath, once per JVM.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ModInitializer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();
    private boolean modsInitialized;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        // Resolves config against the working directory; Fabric Loader uses the config folder of
        // the game directory.
        return Path.of("config").toAbsolutePath();
    }

    public synchronized void initializeMods() {
        if (modsInitialized) {
            return;
        }
        modsInitialized = true;
        try {
            for (URL modJson : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                    if (entrypoints == null || !entrypoints.has("main")) {
                        continue;
                    }
                    // Reads each entry as a class name; Fabric also accepts object entries that
                    // name an adapter.
                    for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                        ((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the mods", e);
        }
    }
}
