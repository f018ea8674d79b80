// Stand-in for Fabric Loader's start: reads every fabric.mod.json on the classpath, makes the
// "main" entrypoints and calls onInitialize(), then the "client" ones and onInitializeClient().
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class EntrypointLauncher {
    private EntrypointLauncher() {
    }

    public static void startMods() throws Exception {
        List<JsonObject> mods = new ArrayList<>();

        for (URL url : Collections.list(EntrypointLauncher.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }

        for (JsonObject mod : mods) {
            for (Object entrypoint : create(mod, "main")) {
                ((ModInitializer) entrypoint).onInitialize();
            }
        }

        for (JsonObject mod : mods) {
            for (Object entrypoint : create(mod, "client")) {
                ((ClientModInitializer) entrypoint).onInitializeClient();
            }
        }
    }

    private static List<Object> create(JsonObject mod, String kind) throws Exception {
        List<Object> entrypoints = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");

        if (all == null || !all.has(kind)) {
            return entrypoints;
        }

        // Each entry must be a plain class name string here; Fabric Loader also accepts entry
        // objects with an adapter and a value, which getAsString would reject.
        for (JsonElement className : all.getAsJsonArray(kind)) {
            entrypoints.add(Class.forName(className.getAsString()).getDeclaredConstructor().newInstance());
        }

        return entrypoints;
    }
}
