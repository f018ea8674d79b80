// Stand-in for Minecraft's Component: literal or translatable text; translations come from the mod's
// assets/my_photo_paintings/lang/en_us.json, with %s filled by the arguments.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Component {
    private static Map<String, String> language;

    private final String text;
    private final Object[] args;
    private final boolean translatable;

    private Component(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args, true);
    }

    public String getString() {
        return translatable ? String.format(language().getOrDefault(text, text), args) : text;
    }

    /**
     * Reads only this mod's en_us.json, and only once; the game merges the strings of every loaded
     * pack and lays the selected language over en_us.
     */
    private static synchronized Map<String, String> language() {
        if (language == null) {
            language = new HashMap<>();

            try (InputStream input = Component.class.getResourceAsStream("/assets/my_photo_paintings/lang/en_us.json")) {
                if (input != null) {
                    language = new Gson().fromJson(
                            new InputStreamReader(input, StandardCharsets.UTF_8),
                            new TypeToken<Map<String, String>>() { }.getType()
                    );
                }
            } catch (Exception exception) {
                throw new IllegalStateException("Language file could not be read", exception);
            }
        }

        return language;
    }
}
